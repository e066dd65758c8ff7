/*
 * Recomputes a surcharge record that belongs to a declaration and returns its computed fields to
 * the page. The surcharge form is taken from this context and the declaration form from the parent
 * context, both stored under "_form". After SurchargeUtil works on the surcharge, five of its
 * fields are read back into a single choice.
 */
package com.torvaren.customs.controls.dt;

import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.utils.SurchargeUtil;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class RecomputeSurchargeControl implements Control {

	public RecomputeSurchargeControl() {
	}

	/* (non-Javadoc)
	 * @see com.torvaren.customs.controls.Control#control(com.torvaren.ujs.engine.Context, org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.torvaren.customs.util.Parameters)
	 */
	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		JSONDefinition def = new JSONDefinition();
		Form form = (Form)ctx.getSessionObject("_form");
		// The form is updated first, so the computation works on the values just posted.
		form.update(param);

		// This control needs a parent context that holds its own form, because the declaration
		// comes from there and not from this form.
		Context parentCtx = ctx.getParent();
		Form parentForm = (Form)parentCtx.getSessionObject("_form");
		Instance surcharge = form.getInstance();
		Instance decl = parentForm.getInstance();
		SurchargeUtil.computeSurcharge(ctx, decl, surcharge);
		Choice ch = new Choice();
		// The fields are read from the surcharge after the computeSurcharge call. Dates are
		// formatted with Format.c, while numbers are passed as they are.
		ch.add("startDate", "", Format.c(Util.get(surcharge, "startDate")), 0);
		ch.add("endDate", "", Format.c(Util.get(surcharge, "endDate")), 0);
		ch.add("numberDays", "", Util.get(surcharge, "numberDays"), 0);
		ch.add("rate", "", Util.get(surcharge, "rate"), 0);
		ch.add("paymentSum", "", Util.get(surcharge, "paymentSum"), 0);
		def.addChoice(ch);
		
		return def;
	}

}
