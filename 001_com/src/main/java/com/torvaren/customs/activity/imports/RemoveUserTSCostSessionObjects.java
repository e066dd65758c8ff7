/*
 * Clears "UserTSCostFileName", the same key ImportExistingUserTSCost takes its upload from, and
 * "UserTSCostExistingPositions"; the mapping, request, response and parameters are not used.
 */
package com.torvaren.customs.activity.imports;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

/**
 * 
 * Удаляет объекты сессии, используемые классом импорта пользовательских затрат ТС {@link com.torvaren.customs.csv.imports.ImportUserTSCost} при загрузке файла
 *
 */
public class RemoveUserTSCostSessionObjects implements Activity {

	@Override
	public void process(Context context, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		context.removeSessionObject("UserTSCostFileName");
		context.removeSessionObject("UserTSCostExistingPositions");
	}
}
