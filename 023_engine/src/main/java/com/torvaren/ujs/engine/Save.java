package com.torvaren.ujs.engine;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

/**
 * Commands "save" and "asave" ({@link Constants#SAVE}, {@link Constants#ASYN_SAVE}): the context's
 * form is updated from the request and its instance stored.
 */
public class Save extends Update {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		super.process(ctx, mapping, request, response, param);
		((Form) ctx.getSessionObject(Constants.FORM)).store();
	}
}
