/*
 * Totals the paymentSum of every payment on the declaration and records that total as one new
 * calculation-detail row, replacing the rows that were there. process loads the shared state into
 * fields, clearCalculation deletes the old rows, and compute walks the payment iterator, so
 * compute relies on process having run first. The rows collection is wrapped in a CollectionForm
 * and left in the session under "_form".
 */
package com.torvaren.customs.activity.dcd.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class Compute implements Activity, PaymentConstants {

	/**
	 * Set by process and used up by a single compute; a second compute on the same iterator would
	 * find nothing left and total zero.
	 */
	private Iterator<Instance> payments = null;

	private TypeFactory fac = null;

	private CommonPayment common = null;

	private Instance dec = null;

	private Collection<Instance> cal = null;

	/**
	 * Creates new instance of this class.
	 */
	public Compute() {
		super();
	}

	/**
	 * Method which is invoked by UJS for this activity.
	 * 
	 * @param ctx
	 *            UJS context - entry point to UJS services.
	 * @param mapping
	 *            Struts action mapping (not used).
	 * @param request
	 *            HTTP servlet request (not used).
	 * @param response
	 *            HTTP servlet response (not used).
	 * @param param
	 *            not used.
	 */
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		common = (CommonPayment) ctx.getParent().getSessionObject("_payments_");
		Instance ware = common.getCustomerPayments().getWare();
		this.fac = ctx.getTypeFactory();
		this.dec = (Instance) Util.get(ware, "declaration");

		cal = (Collection<Instance>) Util.get(dec,
				"calculationDetalis");

		// The form wraps the same collection object that clearCalculation empties and compute
		// appends to, so it shows the rows as compute leaves them.
		CollectionForm form = new CollectionForm(cal, Util.getAttributeType(dec
				.getType(), "calculationDetalis"));

		// Clearing obsolete payment calculation
		clearCalculation();
		Collection<Instance> col = (Collection<Instance>) Util.get(dec,
				"payments");
		payments = col.iterator();
		compute();

		ctx.putSessionObject("_form", form);
	}

	/**
	 * Each row is deleted before the collection is cleared, so stored rows are removed and not
	 * only dropped from the list.
	 */
	private void clearCalculation() {
		Iterator<Instance> it = cal.iterator();
		while (it.hasNext()) {
			Instance in = it.next();
			in.delete();
		}
		cal.clear();
	}

	/**
	 * Computation of warranty
	 */
	
	protected void compute() {
		BigDecimal res = new BigDecimal(0);
		while (payments.hasNext()) {
			Instance payment = payments.next();
			Double d = (Double) Util.get(payment,
					"paymentSum");
			// Building the BigDecimal from the Double's text keeps short decimals exact, so 0.1
			// and 0.2 add to 0.3. Every payment needs a paymentSum, since a null one fails on
			// toString.
			res = res.add(new BigDecimal(d.toString()));
		}
		Type type = Util.getAttributeType(dec.getType(),
				"calculationDetalis");
		Instance calc = type.newInstance();
		Double sum = new Double(res.doubleValue());
		Util.set(calc, sum, "sum");
		Util.set(calc, "974",
				"currency.code");
		Util.set(calc, dec, "declaration");
		Util.set(calc, "900",
				"payment.code");
		Util.set(calc, Util.getCurrentDate(), "docDate");
		Util.set(calc, "1", "mode.code");
		// The row is stored, added and copied to warrantySum only for a nonzero total. Payments of
		// 100.50 and 49.50 give 150.0 and are kept; no payments give 0, which leaves the row
		// unsaved and warrantySum unchanged.
		if (sum != null && sum.doubleValue() != 0) {
			calc.store();
			cal.add(calc);
			Util.set(dec, sum, "warrantySum");

		}
	}
}
