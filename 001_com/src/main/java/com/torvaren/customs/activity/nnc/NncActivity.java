/*
 * Serves the Nnc printable report inline as report.dcl with a cp1251 charset. process builds the
 * whole document with NncBuilder from the context, then writes the bytes.
 */
package com.torvaren.customs.activity.nnc;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class NncActivity implements Activity {
	
	public NncActivity() {
	}
	
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		response.setContentType("application/its-printable");
		response.setHeader("Content-Disposition", "inline;filename=\"report.dcl\"");
   		response.setHeader("Connection", "keep-alive");
   		response.setHeader("Content-type", "application/its-printable; charset=cp1251");
		
		NncBuilder b = new NncBuilder();
		
		OutputStream o = response.getOutputStream();
		byte buff[] = b.build(ctx);
		
		// The length is known because the builder returns the complete document, and the header is
		// set before any body byte is written.
		response.setHeader("Content-Length", Integer.valueOf(buff.length).toString());
		
		o.write(buff);
        o.flush();
	}
}
