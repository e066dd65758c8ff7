/*
 * Sends the TCDcc1Builder output for the current context as an inline printable response named
 * report.dcl.
 */
package com.torvaren.customs.activity.tcdcc1;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class TCDcc1ReportActivity implements Activity {
	public void process(Context ctx,
					    ActionMapping mapping,
					    HttpServletRequest request,
					    HttpServletResponse response,
					    Parameters param) throws Exception {
		response.setContentType("application/its-printable");
		response.setHeader("Content-Disposition", "inline;filename=\"report.dcl\"");
		response.setHeader("Connection", "keep-alive");
		// cp1251 matches the encoding the builder writes with.
		response.setHeader("Content-type", "application/its-printable; charset=cp1251");

		TCDcc1Builder builder = new TCDcc1Builder();
		OutputStream output = response.getOutputStream();
		// The whole document is built in memory first, so an exception from build escapes before
		// any body bytes are written.
		output.write(builder.build(ctx));
		output.flush();
	}
}
