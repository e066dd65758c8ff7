/*
 * Runs three activities in a fixed order on the same context, mapping, request, response and
 * parameters: SetSettings first, then SetCurrentDate writing into documentDateTime, then
 * SetUniqueKey.
 */
package com.torvaren.customs.activity.nnc;

import com.torvaren.customs.condition.activity.SetCurrentDate;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.condition.activity.SetUniqueKey;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class SetNNCNew implements Activity {
	public void process ( Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param ) throws Exception {
		new SetSettings().process(ctx, mapping, request, response, param);
		// The two extra arguments give the field that receives the current date and a true flag
		// whose effect lies inside SetCurrentDate.
		new SetCurrentDate().process(ctx, mapping, request, response, param, "documentDateTime", true);
		new SetUniqueKey().process(ctx, mapping, request, response, param);
	}
	
	
}
