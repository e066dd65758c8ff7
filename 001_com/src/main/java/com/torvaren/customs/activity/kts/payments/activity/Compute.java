/*
 * Recomputes the calculation rows of the declaration that owns the current ware and shows them in
 * a collection form. process rebuilds the declaration-level payment list from the wares and resets
 * existing rows with clearCalculation. KtsComputeB then fills a fresh list using the session's EUR
 * and USD rates, and that list is merged back by payment code. Untouched rows get a changedSum by
 * the hasPreviousPayments rule, then zero rows and zero-rate ware payments are deleted, rows are
 * renumbered, payment documents updated, and the result stored in the session as _form.
 */
package com.torvaren.customs.activity.kts.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.kdt.payments.activity.AddPaymentDocuments;
import com.torvaren.customs.common.payments.ComputeSubstraction;
import com.torvaren.customs.user.log.PaymentComissionLogger;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class Compute implements Activity, PaymentConstants {
	private TypeFactory fac = null;
	private CommonPayment common = null;
	private Instance dec =  null;
	private Collection<Instance> cal =  null;
	
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		// The payment context comes from the parent context's session; the declaration is reached
		// through its ware.
		common = (CommonPayment) ctx.getParent().getSessionObject(
				"_payments_");
		Instance ware = common.getCustomerPayments().getWare();

		fac = ctx.getTypeFactory();
		dec = (Instance) Util.get(ware, "declaration");
		// Must run before hasPreviousPayments and deleteZeroRatePayments, which search the
		// declaration-level list it rebuilds.
		fillDeclarationPayments(dec);
		cal = (Collection<Instance>) Util.get(dec, "calculationDetalis");
		// A deletion is logged only when rows existed before the reset.
		if (cal!= null && cal.size()>0){
			new PaymentComissionLogger().logDecDeletion(request, dec, "DELETE_B_during_payment_calc");
		}
		// After the reset each kept row has sum 0 and changedSum null; a null changedSum later
		// marks a row the computation did not match.
		clearCalculation(cal);
		// Old rows keyed by payment code alone; with two rows of one code only the last can be
		// matched.
		Map<String, Instance> oldB = new HashMap<String, Instance>();
		if (cal != null) {
			for (Instance in : cal) {
				oldB.put((String) Util.get(in, "payment.code"), in);
			}
		}

		Collection<Instance> calculationDetails = new LinkedList<Instance>();

		KtsComputeB computeB = new KtsComputeB(fac, dec, calculationDetails,
				common.getEur(), common.getUsd(), true);
		computeB.compute();

		// Worked case: computed sum 500 with no beforeSum gives changedSum 500, since subtract
		// returns the first value when the second is null; an old row with beforeSum 300 then gets
		// sum 800 and changedSum 500.
		for (Instance in : calculationDetails) {
			String key = (String) Util.get(in, "payment.code");
			Double changedSum = ComputeSubstraction.subtract(
					(Double) Util.get(in, "sum"), (Double) Util.get(in,
							"beforeSum"));
			if (oldB.containsKey(key)) {
				Instance pay = oldB.get(key);
				Util.set(pay, ComputeSubstraction.add((Double) Util.get(pay,
								"beforeSum"), changedSum), "sum");
				Util.set(pay, changedSum, "changedSum");

				// The matched old row takes the computed row's account, bank, date and currency;
				// the computed row itself is not added.
				Util.set(pay, Util.get(in, "accountCode"), "accountCode");
				Util.set(pay, Util.get(in, "bank.code"), "bank.code");
				Util.set(pay, Util.get(in, "acceptDate"), "acceptDate");
				Util.set(pay, Util.get(in, "currency.code"),
						"beforeCurrency.code");
				Util.set(pay, Util.get(in, "currency.code"), "currency.code");
				Util.set(pay, Util.get(in, "currencyRate.currency"),
						"currencyRate.currency");
			} else {
				// An unmatched computed row becomes a new row, creating and attaching the
				// collection if the declaration had none.
				Util.set(in, changedSum, "changedSum");
				if (cal == null) {
					cal = new LinkedList<Instance>();
					Util.set(dec, cal, "calculationDetalis");
				}
				cal.add(in);
			}
		}

		if (cal != null) {
			for (Instance in : cal) {
				// Old rows still without changedSum were not recomputed. Codes starting with 1, or
				// with no hidden payment of that mode, return to their previous sum with
				// changedSum 0; others keep sum 0 from the reset, so beforeSum 300 gives
				// changedSum -300.
				if (Util.get(in, "changedSum")==null){
					String code = (String) Util.get(in, "payment.code");
					if (code != null && (code.startsWith("1") || !hasPreviousPayments(dec, code))) {
						Util.set(in, Util.get(in, "beforeSum"), "sum");
						Util.set(in, Util.get(in, "beforeCurrency.code"), "currency.code");
						Util.set(in, new Double(0), "changedSum");
					} else {
						Double changedSum = ComputeSubstraction.subtract((Double) Util.get(in, "sum"), (Double) Util.get(in, "beforeSum"));
						Util.set(in, Util.get(in, "beforeCurrency.code"), "currency.code");
						Util.set(in, changedSum, "changedSum");
					}
				}
				in.store();
			}
		}

		// Zero-sum rows without beforeSum are deleted, then ware payments with rate 0 leave both
		// payment lists and are deleted.
		deleteZero(cal);
		deleteZeroRatePayments(dec);
		// Numbering 1..n runs after the deletions, so indexes have no gaps.
		if (cal != null) {
			short index = 1;
			for (Instance in : cal) {
				Util.set(in, index++, "sortIndex");
				in.store();
			}
		}
		new AddPaymentDocuments().compute(dec);

		Type type = Util.getAttributeType(dec.getType(), "calculationDetalis");
		// cal is null here when the declaration had no rows and the computation produced none.
		CollectionForm form = new CollectionForm(cal, type);

		ctx.putSessionObject("_form", form);
	}
	/**
	 * Rows lacking a payment code or beforeSum are removed and deleted; the rest keep both but
	 * lose sum, changedSum, account, bank, date and currency.
	 */
	private static void clearCalculation(Collection<Instance> col) {
		if (col != null) {
			Iterator<Instance> it = col.iterator();
			while (it.hasNext()) {
				Instance in = it.next();
				if (Util.get(in, "payment.code") == null
						|| Util.get(in, "beforeSum") == null) {
					it.remove();
					in.delete();
					continue;
				}
				Util.set(in, new Double(0), "sum");
				Util.set(in, null, "changedSum");
				Util.set(in, null, "accountCode");
				Util.set(in, null, "bank.code");
				Util.set(in, null, "acceptDate");
				Util.set(in, null, "currency.code");
				Util.set(in, null, "currencyRate.currency");
			}
		}
	}

	/**
	 * Replaces the declaration's payments with all wares' payments in ware order, pointing each
	 * back to the declaration; without wares nothing is done.
	 */
	private void fillDeclarationPayments(Instance dec) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		if (wares ==null) return;
		Collection<Instance> declPayments = (Collection<Instance>) Util.get(
				dec, "payments");
		if (declPayments == null) {
			declPayments = new ArrayList<Instance>();
			Util.set(dec, declPayments, "payments");
		} else {
			declPayments.clear();
		}

		for (Instance ware : wares) {
			Collection<Instance> payments = (Collection<Instance>) Util.get(
					ware, "payments");
			if (payments == null)
				continue;
			for (Instance payment : payments) {
				Util.set(payment, dec, "declaration");
				declPayments.add(payment);
			}
		}

	}

	/**
	 * True when some declaration payment with this mode code has isHidden TRUE; a null flag counts
	 * as not hidden.
	 */
	private boolean hasPreviousPayments(Instance dec, String code) {
		Collection<Instance> payments = (Collection<Instance>) Util.get(
				dec, "payments");
		if (payments == null) return false;
		for (Instance payment : payments) {
			if(!code.equals(Util.get(payment, "mode.code"))) continue;
			if (Boolean.TRUE.equals(Util.get(payment, "isHidden"))) return true;
		}
		return false;
	}

	
	/**
	 * Deletes rows whose sum is null or 0 and whose beforeSum is null; a row with a previous sum
	 * stays even at 0.
	 */
	private static Collection<Instance> deleteZero(Collection<Instance> col) {
		if (col != null) {
			Iterator<Instance> it = col.iterator();
			while (it.hasNext()) {
				Instance in = it.next();
				Double sum = (Double) Util.get(in, "sum");
				Double prevSum = (Double) Util.get(in, "beforeSum");
				if ((sum == null || sum.doubleValue() == 0.0)
						&& prevSum == null) {
					it.remove();
					in.delete();
				}
			}
		}
		return col;
	}

	/**
	 * Only a rate of exactly 0.0 matches; a null rate is kept.
	 */
	private void deleteZeroRatePayments(Instance dec) {

		Collection<Instance> wares = (Collection<Instance>) Util
				.get(dec, "wares");
		if (wares == null)
			return;

		for (Instance ware : wares) {
			Collection<Instance> payments = (Collection<Instance>) Util.get(
					ware, "payments");
			if (payments == null)
				continue;
			Iterator<Instance> it = payments.iterator();
			while (it.hasNext()) {
				Instance in = it.next();
				Double rate = (Double) Util.get(in, "rate");
				if (rate != null && rate.doubleValue() == 0.0) {
					it.remove();
					Collection<Instance> declPayments = (Collection<Instance>) Util.get(
							dec, "payments");
					if (declPayments != null)
						declPayments.remove(in);
					in.delete();
				}
			}
		}
	}
}
