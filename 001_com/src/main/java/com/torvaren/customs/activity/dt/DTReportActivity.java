/*
 * Serves a generated printable report as an inline attachment named report.dcl in the cp1251
 * charset. The body is the byte array that DTBuilder builds from the engine context.
 */
package com.torvaren.customs.activity.dt;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class DTReportActivity implements Activity {
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		
		response.setContentType("application/its-printable");
		response.setHeader("Content-Disposition", "inline;filename=\"report.dcl\"");
		response.setHeader("Connection", "keep-alive");
		response.setHeader("Content-type", "application/its-printable; charset=cp1251");
		
		DTBuilder b = new DTBuilder();
		OutputStream o = response.getOutputStream();
		// The whole report is built in memory first, so Content-Length can be set from the exact
		// byte count before the first write commits the headers.
		byte[] buff = b.build(ctx);
		response.setHeader("Content-Length",
				((Integer) buff.length).toString());
		o.write(buff);
		o.flush();
	}
}
