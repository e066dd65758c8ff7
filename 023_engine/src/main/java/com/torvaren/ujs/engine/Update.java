package com.torvaren.ujs.engine;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

/**
 * Command "update" ({@link Constants#UPDATE}): the request's parameters, named by attribute path,
 * are copied onto the instance of the context's form.
 */
public class Update implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject(Constants.FORM);
		if (form == null) {
			throw new UJSException("Нет открытого документа");
		}
		form.update(param);
	}
}
