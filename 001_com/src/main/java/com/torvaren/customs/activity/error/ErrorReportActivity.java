/*
 * Sends the error report built by ErrorBuilder as an inline printable response named error.prt.
 * Headers are set before the output stream is obtained, and then the built bytes are written and
 * flushed; no Content-Length is set.
 */
package com.torvaren.customs.activity.error;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class ErrorReportActivity implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		response.setContentType("application/its-printable");
        response.setHeader("Content-Disposition", "inline;filename=\"error.prt\"");
        response.setHeader("Connection", "keep-alive");
        // Overrides the bare content type above with the cp1251 charset that ErrorBuilder encodes
        // its text with.
        response.setHeader("Content-type", "application/its-printable; charset=cp1251"); // to DCL
        
        ErrorBuilder builder = new ErrorBuilder();
        OutputStream out = response.getOutputStream();
        out.write(builder.build(ctx));
        out.flush();
		
	}

}
