/*
 * Sends a printed form as an inline "report.dcl" response in Cp1251: process picks a builder from
 * the session form, builds the whole document in memory, then writes it with a Content-Length
 * header.
 */
package com.torvaren.customs.activity.gc;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class GCReportActivity implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param)
	throws Exception
	{
		response.setContentType("application/its-printable");
		response.setHeader("Content-Disposition", "inline;filename=\"report.dcl\"");
		response.setHeader("Connection", "keep-alive");
		response.setHeader("Content-type", "application/its-printable; charset=cp1251");
		
		GCBuilderBase b = getBuilder(ctx);
		OutputStream o = response.getOutputStream();
		
		// Building the full array first lets the exact length be set as a header before any body
		// bytes are written.
		byte[] buff = b.build(ctx);
		response.setHeader("Content-Length",Integer.valueOf(buff.length).toString());
		o.write(buff); 
		o.flush();
	}
	
	private GCBuilderBase getBuilder (Context ctx) {
			
		Form form = (Form)ctx.getSessionObject("_form");
		Instance instance = form.getInstance();
	
		Integer printedForm = (Integer) Util.get(instance,"printedForm");

		// The null check comes before the comparison, which unboxes; only 1 selects GCBuilder, and
		// a missing or other value selects GCExternalFormBuilder.
		if (   printedForm != null &&  printedForm == 1  )
    		return new GCBuilder( );
	   	else
	   	 	return new GCExternalFormBuilder( );	
	}
}
