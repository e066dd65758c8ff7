/*
 * Persists the payment lines of one ware when the payments screen is saved. process takes the
 * CustomerPayments from the session CommonPayment and applies the request to the ware form. It
 * then calls store once per payment group, each with a fixed type number from 0 to 6. store
 * reconciles the ware's and the declaration's payment collections against the lines a Payment
 * holds, and deleteByType clears a group whose Payment is null. Both use the same filter: hidden
 * lines are never removed, and a line with no groupPayment matches every type.
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * Сохранение начислений
 */
public class Save implements Activity, PaymentConstants {
	
	/**
	 * Requires a CommonPayment under the session key "_payments_". The ware form is updated first,
	 * so store reads the ware with the submitted values. Types run in the order 0, 1, 4, 6, 2, 3,
	 * 5. Because ungrouped lines match any type, an ungrouped line missing from a group's list is
	 * deleted by the first call that reaches it.
	 */
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		CommonPayment common = (CommonPayment) ctx.getSessionObject("_payments_");
		CustomerPayments pay = common.getCustomerPayments();
		updateWare(pay, param);
		store(pay.getWare(), pay.getDuties(), param, 0);
		store(pay.getWare(), pay.getDuty(), param, 1);
		store(pay.getWare(), pay.getSpecial(), param, 4);
		store(pay.getWare(), pay.getSpecial2(), param, 6);
		store(pay.getWare(), pay.getExcise(), param, 2);
		store(pay.getWare(), pay.getTax(), param, 3);
		store(pay.getWare(), pay.getWarranty(), param, 5);
	}

	/**
	 * Brings the stored lines of one group in line with p. When p is null, the whole group is
	 * deleted. Otherwise p is refreshed from the request, lines of this group missing from its
	 * list are detached and deleted, and each listed line is attached to the ware and declaration
	 * and stored.
	 */
	private void store(Instance ware, Payment p, Parameters param, int type) {
		Instance dec = (Instance) Util.get(ware, "declaration");
		if (p == null) {
			deleteByType(dec, ware, type);
			return;
		}
		p.update(param);
		List<Instance> list = p.getPayments();
		Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
		Collection<Instance> cc = (Collection<Instance>) Util.get(dec, "payments");
		Iterator<Instance> it = col.iterator();
		while (it.hasNext()) {
			Instance in = it.next();
			// Only visible lines of this type, or of no type, that are no longer in the list are
			// removed. For example, with type 2 a line with groupPayment 2 goes, but a line with
			// groupPayment 3 stays.
			if (!list.contains(in) && !Boolean.TRUE.equals(Util.get(in, "isHidden")) && (Util.get(in, "groupPayment") == null || type == ((Short) Util.get(in, "groupPayment"))
					.shortValue())) {
				// Removing through the iterator lets col shrink while it is being walked without a
				// concurrent modification error.
				it.remove();
				in.delete();
				cc.remove(in);
			}
		}
		for (int i = 0; i < list.size(); i++) {
			Instance in = list.get(i);
			// The contains checks keep repeated saves from adding a line twice to either
			// collection.
			if (!col.contains(in)) {
				col.add(in);
			}
			if (!cc.contains(in)) {
				cc.add(in);
			}
			Util.set(in, ware, "ware");
			Util.set(in, dec, "declaration");
			Instance sub = (Instance) Util.get(in, "sub");
			// A sub that has an id is swapped for the instance loaded by that id. A sub without an
			// id is set to null before the line is stored.
			if (sub != null && sub.id() != null) {
				sub = sub.getType().getInstance(sub.id());
				Util.set(in, sub, "sub");
			} else if (sub != null && sub.id() == null) {
				Util.set(in, null, "sub");
			}
			Instance f = (Instance) Util.get(in, "feature");
			// Same handling as sub: the feature is reloaded by its id, or cleared when it has
			// none.
			if (f != null && f.id() != null) {
				f = f.getType().getInstance(f.id());
				Util.set(in, f, "feature");
			} else if (f != null && f.id() == null) {
				Util.set(in, null, "feature");
			}
			in.store();
		}
	}

	/**
	 * Deletes every visible line whose groupPayment equals type or is null, and drops each one
	 * from the declaration's collection too.
	 */
	private void deleteByType(Instance dec, Instance ware, int type) {
		Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
		Collection<Instance> cc = (Collection<Instance>) Util.get(dec, "payments");
		Iterator<Instance> it = col.iterator();
		while (it.hasNext()) {
			Instance in = it.next();
			if (!Boolean.TRUE.equals(Util.get(in, "isHidden"))
					&& (Util.get(in, "groupPayment") == null || type == ((Short) Util.get(in, "groupPayment")).shortValue())) {
				it.remove();
				in.delete();
				cc.remove(in);
			}
		}
	}

	/**
	 * Pushes the request parameters into the ware form held by the payments.
	 */
	private void updateWare(CustomerPayments pay, Parameters param) {
		Form form = pay.getWareForm();
		form.update(param);
	}

}
