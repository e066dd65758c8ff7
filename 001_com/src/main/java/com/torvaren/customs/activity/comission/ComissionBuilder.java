/*
 * Renders the session's "_form" collection as one report, pages it through a table of height
 * PAGE_SIZE, and returns the text as Cp1251 bytes.
 */
package com.torvaren.customs.activity.comission;

import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.report.Page;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;
import com.torvaren.ujs.report.Table;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class ComissionBuilder {

    static String MBLANK_TXT = "report/comission/comission.TXT";
    static String MBLANK_XML = "report/comission/comission.XML";
    static int PAGE_SIZE = 109;

    public byte[] build(Context ctx) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));
        CollectionForm form = (CollectionForm) ctx.getSessionObject("_form");

        Report report = ReportBuilder.createReport(MBLANK_TXT, null);
        // The whole collection goes in as one attribute, so a single report covers every instance.
        report.setAttribute("comissions", form.getCollection());
        report.apply(MBLANK_XML);
        int pageNumber = 0;

        Table table = new Table();
        table.setPageHeight(PAGE_SIZE);
        table.addReport(report);

        for (Page page : table.getPages()) {
            page.append(writer);
            // Each page is followed by a marker line with its page number, counting from 1.
            writer.println("$$$$$$$$$$mblank," + (++pageNumber));
        }
        // Closing flushes buffered text into out before its bytes are read.
        writer.close();
        return out.toByteArray();
    }
}
