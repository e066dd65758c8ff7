/*
 * Serves the printable DCC2 document. It marks the response as an inline "report.dcl" of type
 * application/its-printable with charset cp1251, which matches the encoding Dcc2Builder writes. It
 * then sends the bytes built from the context in one write and flushes.
 */
package com.torvaren.customs.activity.dcc2;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class Dcc2ReportActivity implements Activity {

	public void process(Context ctx,
	                    ActionMapping mapping,
	                    HttpServletRequest request,
	                    HttpServletResponse response,
	                    Parameters param) throws Exception {
	  response.setContentType("application/its-printable");
    response.setHeader("Content-Disposition", "inline;filename=\"report.dcl\"");
    response.setHeader("Connection", "keep-alive");
    response.setHeader("Content-type", "application/its-printable; charset=cp1251");

    Dcc2Builder b = new Dcc2Builder();
    OutputStream o = response.getOutputStream();
    // The document is built fully in memory first, so a failing build throws before any body bytes
    // are written.
    o.write(b.build(ctx));
    o.flush();
	}
}
