/*
 * Sends the document built by USOrderBuilder as an inline printable response. The headers are set
 * first, then the whole body is built into a byte array so that Content-Length can be taken from
 * its size, and finally the bytes are written and flushed.
 */
package com.torvaren.customs.activity.us;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class USOrderActivity implements Activity {

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request,	HttpServletResponse response, Parameters param)
		throws Exception {
			
		response.setContentType("application/its-printable");
		response.setHeader("Content-Disposition","inline;filename=\"report.dcl\"");
		response.setHeader("Connection","keep-alive");
		// Declares cp1251, the same encoding the builder uses when it writes the text.
		response.setHeader("Content-type", "application/its-printable; charset=cp1251");
		USOrderBuilder builder = new USOrderBuilder();
		OutputStream output = response.getOutputStream();
		byte[] buffer = builder.build(ctx, request);
		response.setHeader("Content-Length", Integer.valueOf(buffer.length).toString());
		output.write(buffer);
		output.flush();
	}
}
