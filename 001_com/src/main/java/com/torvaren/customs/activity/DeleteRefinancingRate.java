/*
 * Deletes every stored RefinancingRateClassifier instance when run as an engine activity; the
 * mapping, request, response and parameters are not read.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * Удаляет все ставки рефинансирования (RefinancingRateClassifier) перед их загрузкой.
 */
public class DeleteRefinancingRate implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		// Each instance of the type is deleted in turn; when none are stored, nothing happens.
		for (Instance rate : ctx.getTypeFactory().getType("RefinancingRateClassifier").getInstances()) {
			rate.delete();
		}
	}
}
