/*
 * Renders the context's collected control errors into a cp1251-encoded report. The TXT template is
 * loaded, the error list becomes the errors attribute, the XML layout is applied, and the text
 * goes into an in-memory buffer.
 */
package com.torvaren.customs.activity.error;

import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

public class ErrorBuilder {
	static String MBLANK_TXT = "report/error/error.TXT";
	static String MBLANK_XML = "report/error/error.XML";
	

	public byte[] build(Context ctx) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));
        List<ControlError> errors = ctx.getErrorContainer().getErrors();
        Report report = ReportBuilder.createReport(MBLANK_TXT, null);
        report.setAttribute("errors", errors);
        report.apply(MBLANK_XML);
        report.append(writer);            
        // Closing flushes buffered characters into out; without it the returned bytes could be cut
        // short.
        writer.close();

        return out.toByteArray();
	}

}
