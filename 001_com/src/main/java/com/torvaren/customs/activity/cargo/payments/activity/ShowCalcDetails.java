/*
 * Prepares the calculation details of the current declaration for display. It takes the
 * declaration form from the session two context levels up, wraps its calculationDetalis collection
 * in a CollectionForm, and stores that form in this context's session under "_form".
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Просмотр деталей расчета
 */
public class ShowCalcDetails implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param)
			throws Exception {
		// Assumes the grandparent context holds a Form under "_form"; the new CollectionForm then
		// replaces "_form" one level below.
		Form form = (Form) ctx.getParent().getParent().getSessionObject("_form");
		Instance dec = form.getInstance();
		Collection<Instance> col = (Collection<Instance>) Util.get(dec, "calculationDetalis");
		// The element type comes from the first item; an empty collection takes the attribute's type.
		Type type = col.isEmpty() ? Util.getAttributeType(dec.getType(), "calculationDetalis") : col.iterator().next().getType();
		CollectionForm cf = new CollectionForm(col, type);
		ctx.putSessionObject("_form", cf);
	}

}
