/*
 * Replaces the declaration's calculation details with a single total row for a blank payment. Each
 * payment with a basis gets a sum of 3% of its basis per month for count_month months. The total
 * goes into one new row with payment code "390" and currency "974".
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * p Activity {@link PaymentCalcBlank} computing process for blank payment
 */
public class PaymentCalcBlank implements Activity, PaymentConstants {

	@Override
	public void process(Context ctx, ActionMapping map, HttpServletRequest req,
			HttpServletResponse resp, Parameters p) throws Exception {

		// A null or unparsable month count leaves 0, which makes every computed sum 0.
		String cm = p.getParameterValue("count_month");
		Integer count = 0;
		try {
			count = new Integer(cm);
		} catch (NumberFormatException e) {
		}

		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();

		Collection<Instance> calc = (Collection<Instance>) Util.get(dec,
				"calculationDetalis");
		for (Instance c : calc) {
			c.delete();
		}
		calc.clear();

		Collection<Instance> pays = (Collection<Instance>) Util.get(dec,
				"payments");

		BigDecimal sum = new BigDecimal(0), res;
		for (Instance pay : pays) {
			Double basis = (Double) Util.get(pay, "basis");
			if (basis == null)
				continue;

			// Example: basis 1000 over 4 months gives 1000 × 3 × 4 = 12000, which divided by 100
			// to 0 digits is 120; the rate text becomes "3% x4".
			res = new BigDecimal(basis.doubleValue()).multiply(
					new BigDecimal(3)).multiply(new BigDecimal(count.intValue()));
			res = MathUtil.divide(res, new BigDecimal(100), 0);
			Util.set(pay, new Double(res.doubleValue()), "paymentSum");
			Util.set(pay, "3% x" + count, "rate2");
			pay.store();
			sum = sum.add(res);
		}

		Instance c = ctx.getTypeFactory().getType("CalculationDetails")
				.newInstance();
		Util.set(c, "390", "payment.code");
		Util.set(c, new Double(sum.doubleValue()), "sum");
		Util.set(c, "974", "currency.code");

		// The new row is only added to the collection here, not stored, while each payment above
		// is stored.
		calc.add(c);
	}

}
