/*
 * Adds three-percent payments to a declaration's goods and merges per-mode totals into its
 * calculation rows. It uses the month range from the request and an optional date, day count and
 * stage count. process walks each ware's payments and may clone a qualifying payment into a new 3%
 * row worth basis × 3 × month2 / 100. It adds amounts per mode code into map. After all wares, it
 * merges map into calculationDetalis through calculationsByCode, then hands the declaration to
 * AddPaymentDocuments; sortPayments renumbers each ware's payments once its new rows are attached.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

public class ThreePercentPayments implements Activity, PaymentConstants {

	/**
	 * Running total per payment mode code, sorted by code so calculation rows created later follow
	 * that order.
	 */
	private final Map<String, Double> map = new TreeMap<String, Double>();

	/**
	 * Existing calculation rows keyed by payment.code; a later row with the same code replaces an
	 * earlier one.
	 */
	private final Map<String, Instance> calculationsByCode = new LinkedHashMap<String, Instance>();

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		String month1Str = param.getParameterValue("month1");
		String month2Str = param.getParameterValue("month2");
		String rateUseDateStr = param.getParameterValue("rateUseDate");
		String numberDaysStr = param.getParameterValue("numberDays");
		String numberStagesStr = param.getParameterValue("numberStages");

		// The declaration edited here is the instance behind the session form, so changes land on
		// that form's data.
		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();

		try {
			// Non-numeric months throw NumberFormatException, which the final handler only prints,
			// so nothing is changed.
			Integer month1 = Integer.parseInt(month1Str);
			Integer month2 = Integer.parseInt(month2Str);

			// Unless 1 <= month1 <= month2 <= 34, the method returns without changes.
			if (month2 < month1)
				return;
			if (month2 > 34)
				return;

			if (month1 < 1)
				return;

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			Date rateUseDate = null;
			Integer numberDays = null, numberStages = null;

			// Date, day count and stage count are optional: a parse failure is printed and leaves
			// null, which is then copied into every new payment.
			try {
				rateUseDate = dateFormat.parse(rateUseDateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				numberDays = Integer.parseInt(numberDaysStr);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				numberStages = Integer.parseInt(numberStagesStr);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Collection<Instance> wares = (Collection<Instance>) Util.get(dec,
					"wares");
			Collection<Instance> declPayments = (Collection<Instance>) Util.get(
					dec, "payments");

			for (Instance ware : wares) {
				Collection<Instance> payments = (Collection<Instance>) Util.get(
						ware, "payments");

				BigDecimal res;
				// New payments are gathered here so the collection being iterated is not changed
				// during the loop.
				List<Instance> list = new LinkedList<Instance>();

				for (Instance payment : payments) {

					String modeCode = (String) Util.get(payment, "mode.code");

					// Only mode codes ending in "0" take part. A payment with no mode.code throws
					// here, and the command fails.
					if (!modeCode.endsWith("0"))
						continue;

					Double paymentSum = (Double) Util.get(payment, "paymentSum");
					if (paymentSum == null)
						continue;
					// res starts as the payment's own sum and goes into the mode total unless
					// replaced by the 3% amount below.
					res = BigDecimal.valueOf(paymentSum.doubleValue());

					// Payments already carrying rate 3, unit % and a month count skip generation,
					// so rerunning does not clone them again.
					if (!new Double("3").equals(Util.get(payment, "rate"))
							|| !"%".equals(Util.get(payment, "unit"))
							|| Util.isEmptyOrNull(payment, "numberMonths")) {

						Double basis = (Double) Util.get(payment, "paymentSum");

						// Mode code 1010 and missing or non-positive sums never get a 3% row.
						if (!"1010".equals(Util.get(payment, "mode.code"))
								&& basis != null && basis.doubleValue() > 0.0) {

							// With month2 at 34 the payment only gets a feature code, no row is
							// made, and res keeps the payment's own sum.
							if (month2 == 34) {
								Util.set(payment, "ВУ", "featureCode.code");
							} else {
								Util.set(payment, "УР", "featureCode.code");

								// Worked case: basis 1000 and month2 5 give 1000 × 3 × 5 / 100 =
								// 150, rounded to the declaration's currency scale; 150, not 1000,
								// then goes into the mode total.
								res = BigDecimal.valueOf(basis.doubleValue());
								res = res.multiply(new BigDecimal(3));
								res = res.multiply(new BigDecimal(month2));
								res = MathUtil.divide(res, new BigDecimal(100),
										CurrencyUtil.getDefaultCurrencyScale(dec));

								// The new row copies the source payment, then gets a feature code
								// chosen by the source's exemption flag, and its rate, unit,
								// basis, sum and period fields are overwritten.
								Instance newPayment = payment.getType().newInstance();
								Util.copyWithoutRef(payment, newPayment);
								if (Util.get(payment, "exemption") != null
										&& ((Boolean) Util.get(payment, "exemption")))
									Util.set(newPayment, "УН", "featureCode.code");
								else
									Util.set(newPayment, "ВВ", "featureCode.code");
								Util.set(newPayment, new Double("3"), "rate");

								Util.set(newPayment, "%", "unit");
								Util.set(newPayment, "x", "rate2");

								Util.set(newPayment, basis, "basis");

								Util.set(newPayment, res.doubleValue(), "paymentSum");

								Util.set(newPayment, numberDays, "numberDays");

								Util.set(newPayment, numberStages, "numberStages");

								Util.set(newPayment, month2, "numberMonths");

								Util.set(newPayment, rateUseDate, "rateUseDate");

								list.add(newPayment);
							}
						}
					}

					// Exempt payments stay out of the mode totals, though a 3% row may already
					// have been queued for them.
					if (Util.get(payment, "exemption") != null
							&& ((Boolean) Util.get(payment, "exemption"))) {
						continue;
					}

					if (this.map.containsKey(modeCode)) {
						BigDecimal temp = BigDecimal.valueOf(this.map.get(modeCode)
								.doubleValue());
						temp = temp.add(res);
						this.map.remove(modeCode);
						this.map.put(modeCode, temp.doubleValue());
					} else {
						this.map.put(modeCode, res.doubleValue());
					}
				}
				// New rows join both the ware's list and the declaration-level list before the
				// ware's list is resorted.
				payments.addAll(list);
				declPayments.addAll(list);
				this.sortPayments(ware);
			}

			Collection<Instance> calculationDetails = (Collection<Instance>) Util
					.get(dec, "calculationDetalis");
			for (Instance in : calculationDetails) {
				this.calculationsByCode
						.put((String) Util.get(in, "payment.code"), in);
			}
			Type calculationDetailsType = Util.getAttributeType(dec.getType(),
					"calculationDetalis");
			// An existing row gets sum = total and changedSum = total minus beforeSum: total 150,
			// beforeSum 100 gives 50. A missing row is created with beforeSum 0, so changedSum
			// equals the total.
			for (String modeCode : this.map.keySet()) {
				if (this.calculationsByCode.containsKey(modeCode)) {
					Instance in = this.calculationsByCode.get(modeCode);
					BigDecimal changedSum = BigDecimal.valueOf(this.map.get(
							modeCode).doubleValue());
					changedSum = changedSum.subtract(BigDecimal.valueOf(((Double) Util
							.get(in, "beforeSum")).doubleValue()));
					Util.set(in, this.map.get(modeCode), "sum");
					Util.set(in, changedSum.doubleValue(), "changedSum");
					in.store();
				} else {
					Instance in = calculationDetailsType.newInstance();
					Util.set(in, modeCode, "payment.code");
					Util.set(in, this.map.get(modeCode), "sum");
					Util.set(in, 0.0, "beforeSum");
					Util.set(in, this.map.get(modeCode), "changedSum");
					// Size plus one, taken before adding, so new rows number after existing ones.
					Util.set(in, (short) (calculationDetails.size() + 1),
							"sortIndex");
					calculationDetails.add(in);
					in.store();
				}
			}

			new AddPaymentDocuments().compute(dec);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure is printed and rethrown to the caller.
			throw e;
		}
	}

	/**
	 * Sorts one ware's payments with PaymentsComparable, writes the list back and numbers
	 * sortIndex from 1 in that order; a ware without payments is left alone.
	 */
	private void sortPayments(Instance ware) {
		Collection<Instance> col = (Collection<Instance>) Util
				.get(ware, "payments");
		if (col == null) {
			return;
		}

		List<Instance> list = new ArrayList<Instance>();
		list.addAll(col);
		Collections.sort(list, new PaymentsComparable());
		Short ind = 1;
		for (Instance in : list) {
			Util.set(in, ind++, "sortIndex");
		}
		Util.set(ware, list, "payments");
	}

}
