/*
 * Recomputes the calculation rows of the declaration held in the current form and merges them into
 * the stored rows, using the declaration's own USD and EUR rates. It rebuilds the payment list,
 * creates the row collection if it is absent, resets the old rows and runs
 * KdtComputeB.compute(true), then matches each result to an old row by payment code plus currency.
 * Matched rows take the new values, new keys are appended, unmatched rows revert, and
 * AddPaymentDocuments aligns the documents; no form is stored afterwards.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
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
	/**
	 * Rows being merged; process assigns this before clearCalculation walks it.
	 */
	private Collection<Instance> cal = null;

	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		TypeFactory fac = ctx.getTypeFactory();

		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();

		// по умолчанию
		Double usd = Util.get(dec, "currencyExchangeUSD.currency") == null ? new Double(1)
				: (Double) Util.get(dec, "currencyExchangeUSD.currency");
		Double eur = Util.get(dec, "currencyExchangeEUR.currency") == null ? new Double(1)
				: (Double) Util.get(dec, "currencyExchangeEUR.currency");

		fillDeclarationPayments(dec);

		cal = (Collection<Instance>) Util.get(dec, "calculationDetalis");
		// Attaching a fresh list to the declaration means the new rows appended below belong to
		// it.
		if (cal == null) {
			cal = new LinkedList<Instance>();
			Util.set(dec, cal, "calculationDetalis");
		}

		if (cal != null && cal.size() > 0 && Util.instanceOf(dec, "KDTDeclaration")) {
			new PaymentComissionLogger().logDecDeletion(request, dec, "DELETE_B_during_recompute");
		}

		clearCalculation();

		Map<String, Instance> oldCalculations = new HashMap<String, Instance>();

		for (Instance in : cal) {
			// Old rows are keyed on payment code plus beforeCurrency and new rows on code plus
			// currency, so a code split over two currencies stays two rows. For example, code A
			// with currency B gives the key AB, and a null currency gives Anull.
			oldCalculations.put((String) Util.get(in, "payment.code") + Util.get(in, "beforeCurrency.code"),
					in);
		}

		Collection<Instance> newCalculations = new LinkedList<Instance>();

		KdtComputeB calculator = new KdtComputeB(fac, dec, newCalculations, eur, usd, true);
		calculator.compute(true);
		for (Instance in : newCalculations) {
			String key = (String) Util.get(in, "payment.code") + Util.get(in, "currency.code");
			Double changedSum = ComputeSubstraction
					.subtract((Double) Util.get(in, "sum"), (Double) Util.get(in, "beforeSum"));
			if (oldCalculations.containsKey(key)) {
				Instance pay = oldCalculations.get(key);
				// The change is added to the old row's own beforeSum, so the stored base stays
				// fixed.
				Util.set(pay, ComputeSubstraction.add((Double) Util.get(pay, "beforeSum"), changedSum), "sum");
				Util.set(pay, changedSum, "changedSum");
				Util.set(pay, Util.get(in, "accountCode"), "accountCode");
				Util.set(pay, Util.get(in, "bank.code"), "bank.code");
				Util.set(pay, Util.get(in, "acceptDate"), "acceptDate");
				Util.set(pay, Util.get(in, "currency.code"), "currency.code");
				Util.set(pay, Util.get(in, "currencyRate.currency"), "currencyRate.currency");
			} else {
				Util.set(in, changedSum, "changedSum");
				cal.add(in);
			}
		}
		short index = 1;
		for (Instance in : cal) {
			// Rows still holding the null set by clearCalculation found no match. They revert to
			// beforeSum and beforeCurrency with a zero change, which makes AddPaymentDocuments
			// remove their documents.
			if (Util.get(in, "changedSum") == null) {
				Util.set(in, Util.get(in, "beforeSum"), "sum");
				Util.set(in, Util.get(in, "beforeCurrency.code"), "currency.code");
				Util.set(in, new Double(0l), "changedSum");
			}
			Util.set(in, index++, "sortIndex");
			in.store();
		}
		new AddPaymentDocuments().compute(dec);
	}

	/**
	 * Keeps rows with a payment code and a beforeSum, zeroing sum and clearing changedSum and the
	 * bank fields so the merge can tell which rows matched; any other row is removed and deleted.
	 */
	private void clearCalculation() {
		for (Iterator<Instance> it = cal.iterator(); it.hasNext();) {
			Instance in = it.next();
			// Если сумма изначальная заполнена:
			if (Util.get(in, "payment.code") != null && Util.get(in, "beforeSum") != null) {
				Util.set(in, new Double(0l), "sum");
				Util.set(in, null, "changedSum");
				Util.set(in, null, "accountCode");
				Util.set(in, null, "bank.code");
				Util.set(in, null, "acceptDate");
				Util.set(in, null, "currency.code");
				Util.set(in, null, "currencyRate.currency");
			} else {
				it.remove();
				in.delete();
			}
		}
	}

	/**
	 * Заполнение общего огома платежей
	 * 
	 * @param dec
	 */
	private void fillDeclarationPayments(Instance dec) {
		// Replaces the declaration's payments with those of every ware and sets each one's
		// declaration back-reference. Without wares the existing list is untouched, and wares with
		// no payments are skipped.
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		if (wares == null) {
			return;
		}
		Collection<Instance> declPayments = (Collection<Instance>) Util.get(dec, "payments");
		if (declPayments == null) {
			declPayments = new ArrayList<Instance>();
			Util.set(dec, declPayments, "payments");
		} else {
			declPayments.clear();
		}
		for (Iterator<Instance> wareIterator = wares.iterator(); wareIterator.hasNext();) {
			Instance ware = wareIterator.next();
			Collection<Instance> payments = (Collection<Instance>) Util.get(ware, "payments");
			if (payments == null) {
				continue;
			}
			for (Iterator<Instance> paymentIterator = payments.iterator(); paymentIterator.hasNext();) {
				Instance payment = paymentIterator.next();
				Util.set(payment, dec, "declaration");
				declPayments.add(payment);
			}
		}
	}
}
