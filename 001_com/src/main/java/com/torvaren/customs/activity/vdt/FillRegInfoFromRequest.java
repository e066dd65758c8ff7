/*
 * Fills the related registration fields of the declaration in session form "_form" from a Request
 * record. The declaration's uniqueKey is matched against Request.fileGuid through the "ByFileGuid"
 * filter, and the Request's regNo and appNo go to regNumA and regNumC; no date is copied.
 */
package com.torvaren.customs.activity.vdt;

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
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

/**Заполнение смежных реквизитов в поданном уведомлении*/
public class FillRegInfoFromRequest implements Activity{

	public void process(
    		Context ctx, 
    		ActionMapping mapping, 
    		HttpServletRequest request, 
    		HttpServletResponse response, 
    		Parameters param
    		) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();
		String num = (String) Util.get(dec, "uniqueKey");
		Instance inRequest = getRequestByFileGuid(ctx.getTypeFactory(), num);
		if(inRequest!=null){
			String regNo = (String)Util.get(inRequest, "regNo");
			String appNo = (String)Util.get(inRequest, "appNo");
			// A null regNo or appNo is skipped rather than written, keeping whatever the
			// declaration already holds.
			if(regNo!=null)
				Util.set(dec, regNo,"regNumA");
			if(appNo!=null)
				Util.set(dec, appNo,"regNumC");
		}
	}
	
	private Instance getRequestByFileGuid(TypeFactory typeFac,String num){
		PredictableType type = (PredictableType)typeFac.getType("Request");
		Instance ex = type.newInstance();
		Util.set(ex, num, "fileGuid");
		Collection<Instance> col = type.filterByExample("ByFileGuid", ex).getInstances();
		// Only a unique match is used; an empty or multi-row result returns null, and process then
		// does nothing.
		return col.size()==1 ? col.iterator().next() : null;
	}
}
