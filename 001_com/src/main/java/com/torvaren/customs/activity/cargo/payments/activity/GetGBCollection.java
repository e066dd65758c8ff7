/*
 * Copies the "cp_iid" request values into the session attribute "GBCol", where ComputeCurrency
 * reads and removes them to limit the next recalculation to those rows. If no values come back
 * (null), ComputeCurrency converts every row.
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

/**
 * Stores the selected calculation row ids in the session for the currency
 * recalculation
 */
public class GetGBCollection implements Activity {

	@Override
	public void process(Context ctx, ActionMapping map, HttpServletRequest req,
			HttpServletResponse resp, Parameters p) throws Exception {
		String[] iid =  p.getParameterValues("cp_iid");
		req.getSession().setAttribute("GBCol", iid);
	}
}
