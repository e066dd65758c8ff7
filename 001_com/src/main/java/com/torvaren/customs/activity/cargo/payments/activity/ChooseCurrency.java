/*
 * Sets up the currency-choice page with a fresh CurrencyTemp instance. It clears earlier
 * validation errors and wraps the instance in a Form stored as the session "_form", which
 * ComputeCurrency later updates and validates. It presets currencyRatio to 1 and scale to 2, so
 * only the currency and its rate are left for the user to fill in.
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * @see
 * 
 *      Controller activity for currency choose
 */
public class ChooseCurrency implements Activity {

	@Override
	public void process(Context ctx, ActionMapping map, HttpServletRequest req,
			HttpServletResponse resp, Parameters p) throws Exception {
		ctx.removeSessionObject("_control_errors_");
		Instance c = ctx.getTypeFactory().getType("CurrencyTemp").newInstance();

		Form f = new Form(c.getType(), c);
		ctx.putSessionObject("_form", f);
		Util.set(c, new Integer(1), "currencyRatio");
		Util.set(c, new Short((short) 2), "scale");
	}

}
