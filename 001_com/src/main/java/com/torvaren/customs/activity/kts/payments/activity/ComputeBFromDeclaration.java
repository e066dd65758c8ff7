/*
 * Recomputes the calculation rows of the declaration behind the session form, using exchange rates
 * stored on the declaration. process rebuilds the declaration's payment list from its wares and
 * resets existing rows. KtsComputeB.compute(true) produces fresh rows, which are merged into old
 * rows keyed by payment code plus currency. Unmatched old rows get a changedSum by the
 * hasPreviousPayments rule, zero rows are deleted and the rest renumbered before
 * AddPaymentDocuments runs. Zero-rate payments and the session form are left as they are.
 */
package com.torvaren.customs.activity.kts.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.kdt.payments.activity.AddPaymentDocuments;
import com.torvaren.customs.common.payments.ComputeSubstraction;
import com.torvaren.customs.user.log.PaymentComissionLogger;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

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
import org.configurator.TypeFactory;

public class ComputeBFromDeclaration implements Activity, PaymentConstants {

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		TypeFactory fac = ctx.getTypeFactory();

		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();

		// A missing USD or EUR rate falls back to 1.0.
		Double usd = (Util.get(dec, "currencyExchangeUSD.currency")==null)? new Double(1.0) : (Double) Util
				.get(dec, "currencyExchangeUSD.currency");

		Double eur = (Util.get(dec, "currencyExchangeEUR.currency")==null)? new Double(1.0) : (Double) Util
				.get(dec, "currencyExchangeEUR.currency");

		// Runs first so hasPreviousPayments later sees every ware payment.
		fillDeclarationPayments(dec);
		Collection<Instance> cal = (Collection<Instance>) Util.get(dec,
				"calculationDetalis");
		if (cal != null && cal.size() > 0) {
			new PaymentComissionLogger().logDecDeletion(request, dec,
					"DELETE_B_during_recompute");
		}

		// Kept rows end with sum 0 and changedSum null, which later marks rows the computation did
		// not match.
		clearCalculation(cal);

		Map<String, Instance> oldB = new HashMap<String, Instance>();

		if (cal != null) {
			for (Instance in : cal) {
				// Key is payment code followed by previous currency code, so one code in two
				// currencies gives two rows; a null part becomes the text null.
				oldB.put((String) Util.get(in, "payment.code")+ Util.get(in, "beforeCurrency.code"), in);
			}
		}

		Collection<Instance> calculationDetails = new LinkedList<Instance>();

		KtsComputeB computeB = new KtsComputeB(fac, dec, calculationDetails,
				eur, usd, true);
		computeB.compute(true);

		for (Instance in : calculationDetails) {
			// The computed row's currency is matched against the old row's previous currency; a
			// row whose currency changed is added as a new row.
			String key = (String) Util.get(in, "payment.code")
					+ Util.get(in, "currency.code");
			// Computed sum 500 with no beforeSum gives changedSum 500; an old row with beforeSum
			// 300 then gets sum 800.
			Double changedSum = ComputeSubstraction.subtract((Double) Util.get(
					in, "sum"), (Double) Util.get(in, "beforeSum"));
			if (oldB.containsKey(key)) {
				Instance pay = oldB.get(key);
				Util.set(pay, ComputeSubstraction.add((Double) Util.get(pay,
						"beforeSum"), changedSum), "sum");
				Util.set(pay, changedSum, "changedSum");

				Util.set(pay, Util.get(in, "accountCode"), "accountCode");
				Util.set(pay, Util.get(in, "bank.code"), "bank.code");
				Util.set(pay, Util.get(in, "acceptDate"), "acceptDate");
				// beforeCurrency.code is left unchanged, so the row keeps the same key on the next
				// run.
				Util.set(pay, Util.get(in, "currency.code"), "currency.code");
				Util.set(pay, Util.get(in, "currencyRate.currency"),
						"currencyRate.currency");
			} else {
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
				// Codes starting with 1, or with no hidden payment of that mode, return to
				// beforeSum with changedSum 0; others keep sum 0, so beforeSum 300 gives -300.
				if (Util.get(in, "changedSum") == null) {
					String code = (String) Util.get(in, "payment.code");
					if (code != null && (code.startsWith("1") || !hasPreviousPayments(dec, code))) {
						Util.set(in, Util.get(in, "beforeSum"), "sum");
						Util.set(in, Util.get(in, "beforeCurrency.code"), "currency.code");
						Util.set(in, new Double(0), "changedSum");
					} else {
						Double changedSum = ComputeSubstraction.subtract((Double) Util.get(in, "sum"), (Double) Util.get(in,"beforeSum"));
						Util.set(in, Util.get(in, "beforeCurrency.code"), "currency.code");
						Util.set(in, changedSum, "changedSum");
					}
				}
				in.store();
			}
		}

		// Only rows with null or 0 sum and no beforeSum go.
		deleteZero(cal);

		// Renumbered 1..n after deletions, leaving no gaps.
		if (cal != null) {
			short index = 1;
			for (Instance in : cal) {
				Util.set(in, index++, "sortIndex");
				in.store();
			}
		}

		new AddPaymentDocuments().compute(dec);
	}

	/**
	 * Rows lacking a payment code or beforeSum are removed and deleted; the rest lose sum,
	 * changedSum, account, bank, date and currency.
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
	 * Replaces the declaration's payments with all wares' payments, linking each back to the
	 * declaration.
	 */
	private void fillDeclarationPayments(Instance dec) {
		Collection<Instance> wares = (Collection<Instance>) Util
				.get(dec, "wares");
		if (wares == null)
			return;
		Collection<Instance> declPayments = (Collection<Instance>) Util.get(dec,
				"payments");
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
	 * True when a declaration payment of this mode has isHidden TRUE.
	 */
	private boolean hasPreviousPayments(Instance dec, String code) {
		Collection<Instance> payments = (Collection<Instance>) Util.get(dec,
				"payments");
		if (payments == null)
			return false;
		for (Instance payment : payments) {
			if (!code.equals(Util.get(payment, "mode.code")))
				continue;
			if (Boolean.TRUE.equals(Util.get(payment, "isHidden")))
				return true;
		}
		return false;
	}

	private static Collection<Instance> deleteZero(Collection<Instance> col) {
		if (col != null) {
			Iterator<Instance> it = col.iterator();
			while (it.hasNext()) {
				Instance in = it.next();
				Double sum = (Double) Util.get(in, "sum");
				Double prevSum = (Double) Util.get(in, "beforeSum");
				if ((sum == null || sum .doubleValue() == 0.0) && prevSum == null) {
					it.remove();
					in.delete();
				}
			}
		}
		return col;
	}
}
