/*
 * Writes a ware's edited payment rows back onto the ware and onto its consignment. process takes
 * the CustomerPayments held in the "_payments_" session object, applies the request to the ware
 * form, and then stores each of seven payment groups (type numbers 0 to 6). Each pass reconciles
 * the ware's "payments" collection and the consignment's "payments" collection with that group's
 * current list. Once all groups are done, the ware's payments are sorted with PaymentsComparable
 * and numbered through sortIndex. Payment2All also calls the public static store, passing empty
 * Parameters, for every ware.
 */
package com.torvaren.customs.activity.epi.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class EpiSave implements Activity, PaymentConstants {

	/**
	 * The ware form takes the request values before any payment row is stored, so the ware fields
	 * that store reads already hold the request's values.
	 */
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		CommonPayment common = (CommonPayment) ctx.getSessionObject("_payments_");
		CustomerPayments pay = common.getCustomerPayments();
		updateWare(pay, param);
		store(pay, param);
	}

	/**
	 * Each type number is compared with a row's groupPayment. Only the duty group (type 1) runs
	 * with the skip check on, which leaves out its rows that have a missing or zero rate. Sorting
	 * comes last so that sortIndex covers the rows of every group.
	 */
	public static void store(CustomerPayments pay, Parameters param) {
		store(pay.getWare(), pay.getDuties(), param, 0);
		store(pay.getWare(), pay.getDuty(), param, 1, true);
		store(pay.getWare(), pay.getExcise(), param, 2);
		store(pay.getWare(), pay.getTax(), param, 3);
		store(pay.getWare(), pay.getSpecial(), param, 4);
		store(pay.getWare(), pay.getWarranty(), param, 5);
		store(pay.getWare(), pay.getSpecial2(), param, 6);
		sortPayments(pay.getWare());
	}

	private static void store(Instance ware, Payment p, Parameters param, int type) {
		store(ware, p, param, type, false);
	}

	/**
	 * A null Payment means the group is absent, and all rows of that type are deleted. Otherwise
	 * p.update(param) refreshes the group's list. Rows dropped from that list are deleted. Each
	 * remaining row is attached to both collections, linked back to the ware and the consignment,
	 * given its currency codes and resolved references, and then stored.
	 */
	@SuppressWarnings("unchecked")
	private static void store(Instance ware, Payment p, Parameters param, int type, boolean isRemove) {
		Instance wareConsignment = (Instance) Util.get(ware, "wareConsignment");
		if (p == null) {
			deleteByType(wareConsignment, ware, type);
			return;
		}
		p.update(param);
		List<Instance> list = p.getPayments();
		Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
		Collection<Instance> cc = (Collection<Instance>) Util.get(wareConsignment, "payments");
		// удаляем
		Iterator<Instance> it = col.iterator();
		while (it.hasNext()) {
			Instance in = it.next();
			// A row is deleted only when it is not in this group's list and its groupPayment is
			// null or equals type. For example, a group-3 row that is missing from the list goes
			// only on the type-3 pass. A row with no groupPayment goes on any pass whose list
			// lacks it.
			if (!list.contains(in) && (Util.get(in, "groupPayment") == null || type == ((Short) Util.get(in, "groupPayment")).shortValue())) {
				it.remove();
				in.delete();
				cc.remove(in);
			}
		}
		for (int i = 0; i < list.size(); i++) {
			Instance in = list.get(i);
			// Skipped rows are neither added to the collections nor stored on this pass.
			if (isRemove(in, isRemove)) {
				continue;
			}
			// устанавливаем платеж для существующих
			if (!col.contains(in)) {
				col.add(in);
			}
			if (!cc.contains(in)) {
				cc.add(in);
			}
			Util.set(in, ware, "ware");
			Util.set(in, wareConsignment, "declaration");
			String modeCode = (String) Util.get(in, "mode.code");
			Boolean isBelarus = Util.get(ware, "country.code") != null && "112".equals(Util.get(ware, "country.code")); 
			// The payment currency becomes "840" only when the row's mode code is "3800" and the
			// ware's country code is not "112". In every other case, including a null mode code,
			// it is the consignment's default currency.
			if ((modeCode != null) && ("3800".equals(modeCode)) && (!isBelarus)) {
				Util.set(in, "840", "PaymentCurrencyCode.code");
			} else {
				Util.set(in, CurrencyUtil.getDefaultCurrencyCode(wareConsignment), "PaymentCurrencyCode.code");
			}
			// The tax base currency is set only when invoiceCost is non-null and non-zero;
			// otherwise the row keeps its current value.
			if (!MathUtil.isNullOrZero((Double) Util.get(ware, "invoiceCost"))) {
				Util.set(in, CurrencyUtil.getDefaultCurrencyCode(wareConsignment), "TaxBaseCurrencyCode.code");
			}
			Instance sub = (Instance) Util.get(in, "sub");
			// A sub that has an id is swapped for the instance its type loads by that id. A sub
			// without an id is cleared, so the row refers only to an instance that has an id. The
			// feature reference below is handled the same way.
			if ((sub != null) && (sub.id() != null)) {
				sub = sub.getType().getInstance(sub.id());
				Util.set(in, sub, "sub");
			} else if (sub != null && sub.id() == null) {
				Util.set(in, null, "sub");
			}
			Instance f = (Instance) Util.get(in, "feature");
			if ((f != null) && (f.id() != null)) {
				f = f.getType().getInstance(f.id());
				Util.set(in, f, "feature");
			} else if (f != null && f.id() == null) {
				Util.set(in, null, "feature");
			}
			in.store();
		}
	}

	/**
	 * A row with feature code "ИУ" and a non-zero paymentSum is always kept. Otherwise, when the
	 * flag is set, a row with a null or zero rate is skipped unless its feature code is "УМ".
	 * Example: flag true, feature "ИУ", paymentSum 0, rate 0 gives true.
	 */
	private static boolean isRemove(Instance in, boolean isRemove) {
		if (Util.isEquals(in, "featureCode.code", "ИУ") && Util.get(in, "paymentSum") != null && ((Double) Util.get(in, "paymentSum")).doubleValue() != 0) {
			return false;
		}
		if (isRemove && (Util.get(in, "rate") == null || ((Double) Util.get(in, "rate")).doubleValue() == 0) && !"УМ".equals(Util.get(in, "featureCode.code"))) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes every ware row whose groupPayment is null or equals type. Each such row is removed
	 * from the ware collection, deleted, and removed from the consignment collection.
	 */
	@SuppressWarnings("unchecked")
	private static void deleteByType(Instance wareConsignment, Instance ware, int type) {
		Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
		Collection<Instance> cc = (Collection<Instance>) Util.get(wareConsignment, "payments");
		// удаляем
		Iterator<Instance> it = col.iterator();
		while (it.hasNext()) {
			Instance in = it.next();
			if (Util.get(in, "groupPayment") != null && type != ((Short) Util.get(in, "groupPayment")).shortValue()) {
				continue;
			}
			it.remove();
			in.delete();
			cc.remove(in);
		}
	}

	private void updateWare(CustomerPayments pay, Parameters param) {
		Form form = pay.getWareForm();
		form.update(param);
	}

	/**
	 * Sorts a copy of the ware's payments and numbers the rows from 1 in sorted order. For
	 * example, three rows get sortIndex 1, 2 and 3. The sorted list is then set back as the ware's
	 * payments. A null collection is left alone.
	 */
	@SuppressWarnings("unchecked")
	private static void sortPayments(Instance ware) {
		Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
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
