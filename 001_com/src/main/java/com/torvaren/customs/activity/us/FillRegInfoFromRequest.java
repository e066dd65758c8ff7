/*
 * Copies registration details from a matching Request record into the declaration held in the
 * session form "_form". process reads the declaration's uniqueKey, and getRequestByFileGuid looks
 * up Request instances whose fileGuid equals it. When exactly one is found, its regNo, appNo and
 * dateApp are written to regNumA, regNumC and dateC.
 */
package com.torvaren.customs.activity.us;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class FillRegInfoFromRequest implements Activity{

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		Instance declaration = form.getInstance();
		String num = (String) Util.get(declaration, "uniqueKey");
		Instance inRequest = getRequestByFileGuid(ctx.getTypeFactory(), num);
		if (inRequest != null) {
			String regNo = (String) Util.get(inRequest, "regNo");
			Date dateApp = (Date) Util.get(inRequest, "dateApp");
			String appNo = (String) Util.get(inRequest, "appNo");
			// Each value is copied only when present, so a null in the Request leaves the
			// declaration's existing field untouched.
			if (regNo != null)
				Util.set(declaration, regNo, "regNumA");
			if (appNo != null)
				Util.set(declaration, appNo, "regNumC");
			if (dateApp != null)
				Util.set(declaration, dateApp, "dateC");
		}
	}
	
	private Instance getRequestByFileGuid(TypeFactory typeFac,String num){
		PredictableType type = (PredictableType)typeFac.getType("Request");
		Instance ex = type.newInstance();
		Util.set(ex, num, "fileGuid");
		Collection<Instance> col = type.filterByExample("ByFileGuid", ex).getInstances();
		// Zero or several matches both yield null, so an ambiguous key changes nothing in the
		// declaration.
		return col.size()==1 ? col.iterator().next() : null;
	}
}
