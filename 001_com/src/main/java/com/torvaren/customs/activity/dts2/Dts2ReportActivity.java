/*
 * Serves the report built by Dts2Builder as an inline printable attachment named report.dcl in the
 * cp1251 charset.
 */
package com.torvaren.customs.activity.dts2;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class Dts2ReportActivity {
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		
		response.setContentType("application/its-printable");
		response.setHeader("Content-Disposition", "inline;filename=\"report.dcl\"");
		response.setHeader("Connection", "keep-alive");
		response.setHeader("Content-type", "application/its-printable; charset=cp1251");
		
		Dts2Builder b = new Dts2Builder();
		OutputStream o = response.getOutputStream();
		// The report is built into a byte array before anything is written, so Content-Length is
		// still settable from its exact size.
		byte[] buff = b.build(ctx);
		response.setHeader("Content-Length",
				((Integer) buff.length).toString());
		o.write(buff);
		o.flush();
	}
}
