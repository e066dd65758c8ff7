/*
 * Builds one combined PDF from one or more instances and streams it to the client as reportSt.pdf.
 * With a typeName and ids, each id is loaded, wrapped in a Form stored under "_form" in the
 * session, and built by STBuilder. Otherwise a single report is built from whatever form the
 * session already holds.
 */
package com.torvaren.customs.activity.st;

import com.torvaren.customs.report.StCommonBlank;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * @stereotype activity
 */
public class STReport implements Activity {
	private static final String CONTENT_TYPE = "application/pdf";

	public void process(Context ctx, ActionMapping mapping,
						HttpServletRequest request, HttpServletResponse response,
						Parameters param) throws Exception {
		String name = param.getParameterValue("typeName");
		String[] iid = param.getParameterValues("iid");
		// Only the exact value "1" enables showAll; an absent value or any other value leaves it
		// false.
		boolean showAll = "1".equals(param.getParameterValue("showAll"));

		// Построить отчет
		StCommonBlank blank = new StCommonBlank();

		if (name != null && iid.length > 0) {
			Type type = ctx.getTypeFactory().getType(name);

			for (String id : iid) {
				// Сохранить в контекст форму для активити StBuilder
				Instance in = type.getInstance(new Long(id));
				Form form = new Form(type, in, showAll);
				// Each pass overwrites "_form", so after the loop the session keeps the form of
				// the last id. For example, ids "5" and "7" add two reports in that order and
				// leave 7's form stored.
				ctx.putSessionObject("_form", form);

				STBuilder b = new STBuilder();
				byte[] buff = b.build(ctx);
				blank.addReport(buff);
			}
		} else {
			STBuilder b = new STBuilder();
			byte[] buff = b.build(ctx);
			blank.addReport(buff);
		}


		// Выдать клиенту
		response.setBufferSize(5120);
		response.setContentType(CONTENT_TYPE);
		response.setHeader("Content-Disposition", "attachment;filename=\"reportSt.pdf\"");
		response.setHeader("Connection", "keep-alive");

		OutputStream out = response.getOutputStream();
		blank.getReport(out);
		out.flush();
		response.flushBuffer();
	}
}
