/*
 * Takes the first declaration from the selection form in the parent's session and offers its
 * transport details as a new form in the session. It also puts the typeName and prefix parameters
 * back into the context.
 */
package com.torvaren.customs.convert.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class ConvertKindToKindChooseTransportDetails implements Activity {

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		String typeName = param.getParameterValue("typeName");
		String prefix = param.getParameterValue("prefix");
		CollectionForm form = (CollectionForm) ctx.getParent()
				.getSessionObject("_types_to_convert_");
		form.init();
		Instance dec = form.next();
		Collection<Instance> transportDetails = (Collection) Util.get(dec,
				"transportDetails");
		// The form's element type is the value type of the "transportDetails" attribute on the
		// selection form's type.
		CollectionForm cf = new CollectionForm(transportDetails, form
				.getAttribute("transportDetails").getValueType());
		ctx.putSessionObject("_form", cf);
		ctx.putObject("prefix", prefix);
		ctx.putObject("typeName", typeName);
	}
}
