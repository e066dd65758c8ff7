/*
 * Recomputes a declaration's calculation rows and merges the result into the stored rows. process
 * reaches the declaration through the ware in the parent's shared CommonPayment, rebuilds its
 * payment list and resets the old rows. It then runs KdtComputeB with the session's EUR and USD
 * rates and matches each result to an old row by payment code. Matched rows take the new values,
 * new codes are appended, unmatched old rows revert, and AddPaymentDocuments runs before the rows
 * go into the session as a CollectionForm.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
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
	private Instance dec = null;
	/**
	 * Rows of the declaration's calculationDetalis; process assigns this before clearCalculation
	 * reads it.
	 */
	private Collection<Instance> cal = null;

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		common = (CommonPayment) ctx.getParent().getSessionObject("_payments_");
		Instance ware = common.getCustomerPayments().getWare();
		fac = ctx.getTypeFactory();
		dec = (Instance) Util.get(ware, "declaration");
		fillDeclarationPayments(dec);

		cal = (Collection<Instance>) Util.get(dec, "calculationDetalis");
		// The existing rows are about to be reset, so a KDT declaration that has any is logged
		// first.
		if (cal != null && cal.size() > 0 && Util.instanceOf(dec, "KDTDeclaration")) {
			new PaymentComissionLogger().logDecDeletion(request, dec, "DELETE_B_during_payment_calc");
		}
		clearCalculation();
		// Keyed by payment code only: if two rows share a code, the later one takes the slot and
		// the earlier one is treated as unmatched below.
		Map<String, Instance> oldCalculations = new HashMap<String, Instance>();
		for (Instance in : cal) {
			oldCalculations.put((String) Util.get(in, "payment.code"), in);
		}
		Collection<Instance> newCalculations = new LinkedList<Instance>();
		KdtComputeB calculator = new KdtComputeB(fac, dec, newCalculations, common.getEur(), common.getUsd(), true);
		calculator.compute();
		for (Instance in : newCalculations) {
			String key = (String) Util.get(in, "payment.code");
			Double changedSum = ComputeSubstraction
					.subtract((Double) Util.get(in, "sum"), (Double) Util.get(in, "beforeSum"));
			if (oldCalculations.containsKey(key)) {
				Instance pay = oldCalculations.get(key);
				// The change from the computed row is added to the old row's own beforeSum, so the
				// stored base stays fixed.
				Util.set(pay, ComputeSubstraction.add((Double) Util.get(pay, "beforeSum"), changedSum), "sum");
				Util.set(pay, changedSum, "changedSum");
				Util.set(pay, Util.get(in, "accountCode"), "accountCode");
				Util.set(pay, Util.get(in, "bank.code"), "bank.code");
				Util.set(pay, Util.get(in, "acceptDate"), "acceptDate");
				Util.set(pay, Util.get(in, "currency.code"), "beforeCurrency.code");
				Util.set(pay, Util.get(in, "currency.code"), "currency.code");
				Util.set(pay, Util.get(in, "currencyRate.currency"), "currencyRate.currency");
			} else {
				Util.set(in, changedSum, "changedSum");
				cal.add(in);
			}
		}
		short index = 1;
		for (Instance in : cal) {
			// clearCalculation nulled changedSum on every row it kept, so a null here means no
			// computed row matched. The row goes back to beforeSum and beforeCurrency with a zero
			// change, which makes AddPaymentDocuments drop its documents.
			if (Util.get(in, "changedSum") == null) {
				Util.set(in, Util.get(in, "beforeSum"), "sum");
				Util.set(in, Util.get(in, "beforeCurrency.code"), "currency.code");
				Util.set(in, new Double(0l), "changedSum");
			}
			Util.set(in, index++, "sortIndex");
			in.store();
		}
		new AddPaymentDocuments().compute(dec);
		// The form type name is the declaration type's name plus CalculationDetails; for example,
		// KDTDeclaration gives KDTDeclarationCalculationDetails.
		Type type = fac.getType(dec.getType().getName() + "CalculationDetails");
		CollectionForm form = new CollectionForm(cal, type);
		ctx.putSessionObject("_form", form);
	}

	/**
	 * Keeps rows that have both a payment code and a beforeSum, zeroing sum and clearing
	 * changedSum, account, bank, date, currency and rate so the merge can tell which rows matched;
	 * every other row is removed from the collection and deleted.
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
		// Replaces the declaration's payments list with the payments of every ware and points each
		// one back at the declaration. With no wares the list is left as it was, and a ware
		// without payments adds nothing.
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
