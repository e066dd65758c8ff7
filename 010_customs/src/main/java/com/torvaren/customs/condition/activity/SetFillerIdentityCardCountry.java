/*
 * Fills the filler's identity-card country on the session form's instance (taken from "_form")
 * with one fixed code, two-letter code and short name. Instances of KDTDeclaration also get the
 * same three values in the DT-prefixed fields. A single store() call at the end writes both sets.
 */
package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class SetFillerIdentityCardCountry implements Activity {
	
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();
		Util.set(dec, "112", "fillerIdentityCardCountry.code");
		Util.set(dec, "BY", "fillerIdentityCardCountry.alpha2");
		Util.set(dec, "БЕЛАРУСЬ", "fillerIdentityCardCountry.short");
		
		if (Util.instanceOf(dec, "KDTDeclaration")) {
			Util.set(dec, "112", "DTfillerIdentityCardCountry.code");
			Util.set(dec, "BY", "DTfillerIdentityCardCountry.alpha2");
			Util.set(dec, "БЕЛАРУСЬ", "DTfillerIdentityCardCountry.short");
		}
		dec.store();
	}

}
