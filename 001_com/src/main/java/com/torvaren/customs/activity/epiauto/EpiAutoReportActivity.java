/*
 * Answers a request with a printable report for the current context. Headers are set first, then
 * EpiAutoBuilder renders the whole report into a byte array, and its size becomes Content-Length
 * before the bytes are written and flushed.
 */
package com.torvaren.customs.activity.epiauto;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class EpiAutoReportActivity implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		response.setContentType("application/its-printable");
        response.setHeader("Content-Disposition", "inline;filename=\"report.dcl\"");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("Content-type", "application/its-printable; charset=cp1251"); // to DCL
        EpiAutoBuilder builder = new EpiAutoBuilder();
        OutputStream out = response.getOutputStream();
		byte[] buff = builder.build(ctx);
		// Set before the write, because headers set after the response is committed have no
		// effect.
		response.setHeader("Content-Length", Integer.valueOf(buff.length).toString());
        out.write(buff);
		out.flush();
	}
}
