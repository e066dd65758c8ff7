/*
 * Sends the report from FccpBuilder as an inline printable response named report.dcl, setting all
 * headers before writing the builder's bytes and flushing.
 */
package com.torvaren.customs.activity.fccp;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class FccpReportActivity implements Activity {
	
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		response.setContentType("application/its-printable");
        response.setHeader("Content-Disposition", "inline;filename=\"report.dcl\"");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("Content-type", "application/its-printable; charset=cp1251"); // to DCL
        FccpBuilder builder = new FccpBuilder();
        OutputStream out = response.getOutputStream();
        // build runs before write is called, so a failure while building leaves the body unwritten
        // and the exception propagates out of process.
        out.write(builder.build(ctx));
        out.flush();
	}

}
