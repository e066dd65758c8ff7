/*
 * Copies the surname of the first TDDriverDetails entry of the session form's instance into
 * driverSurname2, or sets it to null when there are none. Which entry comes first follows the
 * collection's iteration order.
 */
package com.torvaren.customs.activity.td;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class TDSetDriverSurname implements Activity {

	@SuppressWarnings("rawtypes")
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) 
		throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		Instance in = form.getInstance();
		Collection<Instance> drivers = Util.getCollection(in, "TDDriverDetails");
		if (drivers.size() > 0) {
			Util.set(in, Util.get(drivers.iterator().next(), "surname"), "driverSurname2");
		} else {
			Util.set(in, null, "driverSurname2");
		}
	}

}
