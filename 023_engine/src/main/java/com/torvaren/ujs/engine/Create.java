package com.torvaren.ujs.engine;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Type;

/**
 * Command "create" ({@link Constants#CREATE}): a new instance of the type "typeName" becomes the
 * context's "_form"; "save" stores it.
 */
public class Create implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		Type type = ctx.getTypeFactory().getType(param.getParameterValue(Constants.TYPE));
		ctx.putSessionObject(Constants.FORM, new Form(type, type.newInstance()));
	}
}
