/*
 * Serves a printable report inline under the file name report.dcl with a cp1251 charset. process
 * has a KDTBuilder build the whole document from the context as bytes, then writes them in one go.
 */
package com.torvaren.customs.activity.kdt;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class KDTReportActivity implements Activity {
	
	public KDTReportActivity() {
	}
	
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		response.setContentType("application/its-printable");
		response.setHeader("Content-Disposition", "inline;filename=\"report.dcl\"");
   		response.setHeader("Connection", "keep-alive");
   		response.setHeader("Content-type", "application/its-printable; charset=cp1251");
		
		KDTBuilder b = new KDTBuilder();
		
		// The body is built fully in memory before writing, so an exact Content-Length can be set
		// while headers are still open.
		OutputStream o = response.getOutputStream();
		byte buff[] = b.build(ctx);
		
		response.setHeader("Content-Length", Integer.valueOf(buff.length).toString());
		
		o.write(buff);
        o.flush();
	}
}
