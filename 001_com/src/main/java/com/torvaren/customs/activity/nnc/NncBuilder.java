/*
 * Produces the Nnc print document as cp1251 bytes from the form kept in the session under "_form".
 * A report is created from the MBLANK text template and the form's instance, and then the XML
 * template is applied. A Table splits it into pages of height PAGE_SIZE.
 */
package com.torvaren.customs.activity.nnc;

import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.report.Page;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;
import com.torvaren.ujs.report.Table;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.configurator.Instance;

public class NncBuilder {

	static String MBLANK_TXT = "report/nnc/MBLANK.TXT";
	static String MBLANK_XML = "report/nnc/MBLANK.XML";
	static int PAGE_SIZE = 100;

	public byte[] build(Context ctx) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));

		Form form = (Form) ctx.getSessionObject("_form");

		Instance instance = form.getInstance();
		Report report = ReportBuilder.createReport(MBLANK_TXT, instance);

		report.apply(MBLANK_XML);

		int n = 0;

		Table table = new Table();
		table.setPageHeight(PAGE_SIZE);

		table.addReport(report);
		
		// Each page is followed by a numbered marker line starting at 1, e.g. "$$$$$$$$$$mblank,1"
		// after the first page.
		for (Page p : table.getPages()) {
			p.append(writer);
			writer.println(new StringBuilder("$$$$$$$$$$mblank,").append(++n).toString());
		}
		
		// Closing flushes the encoder buffer into out, so toByteArray sees the whole document.
		writer.close();

		return out.toByteArray();
	}
	

}
