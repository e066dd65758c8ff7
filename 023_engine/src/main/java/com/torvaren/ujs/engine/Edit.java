package com.torvaren.ujs.engine;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Command "edit" ({@link Constants#EDIT}): opens the stored instance "iid" of the type "typeName"
 * in the context. Its form becomes the context's "_form", the document that the commands of the
 * context and of its child contexts work on.
 */
public class Edit implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		Type type = ctx.getTypeFactory().getType(param.getParameterValue(Constants.TYPE));
		String iid = param.getParameterValue(Constants.INSTANCE_ID);
		Instance in = iid == null ? null : type.getInstance(Long.valueOf(iid));
		if (in == null) {
			throw new UJSException("Документ не найден: " + type.getName() + " " + iid);
		}
		ctx.putSessionObject(Constants.FORM, new Form(in.getType(), in));
	}
}
