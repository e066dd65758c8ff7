/*
 * Recomputes the calculation detail rows of the declaration tied to the current ware. It reads the
 * shared payment state that the parent context stores under "_payments_", deletes every existing
 * row, and has ComputeB rebuild the collection with the EUR and USD values held there. It then
 * stores each row and exposes the collection as the session "_form". The fields are reassigned on
 * each process call and shared with clearCalculation, which needs cal set first.
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.common.payments.ComputeB;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;

/**
 * p ActivityIII for calculation logic
 */
public class Compute implements Activity, PaymentConstants {
	private TypeFactory fac = null;
	private CommonPayment common = null;
	private Instance dec = null;
	private Collection<Instance> cal = null;

	@Override
	public void process(Context ctx, ActionMapping map, HttpServletRequest req,
			HttpServletResponse resp, Parameters p) throws Exception {
		common = (CommonPayment) ctx.getParent().getSessionObject(
				"_payments_");
		Instance ware = common.getCustomerPayments().getWare();
		fac = ctx.getTypeFactory();
		dec = (Instance) Util.get(ware, "declaration");
		cal = (Collection<Instance>) Util.get(dec, "calculationDetalis");
		CollectionForm form = new CollectionForm(cal, fac
				.getType("CalculationDetails"));

		// Rows are deleted and removed from the collection before ComputeB runs, so the collection
		// holds only rows produced by this run.
		clearCalculation();
		ComputeB b = new ComputeB(fac, dec, cal, common.getEur(), common
				.getUsd(), true);
		b.compute();

		for (Instance in : cal) {
			in.store();
		}

		ctx.putSessionObject("_form", form);
	}

	private void clearCalculation() {
		Instance in = null;
		for (Iterator<Instance> it = cal.iterator(); it.hasNext();) {
			in = it.next();
			in.delete();
		}
		cal.clear();
	}
}
