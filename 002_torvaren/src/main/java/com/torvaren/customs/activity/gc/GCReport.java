/*
 * Sends a PDF for the form held in the session, built with GCBuilder through its GCBuilderBase
 * type. process calls set to number and store the form instance, then has writeReport render the
 * whole PDF into a ByteArrayOutputStream. Only after that succeeds does it set the download
 * headers and copy the buffered bytes into the response. Because of this, a build error leaves the
 * response without the PDF headers.
 */
package com.torvaren.customs.activity.gc;

import com.torvaren.customs.condition.activity.SetAbstractNumber;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.report.CommonBlank;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class GCReport implements Activity {

    private static final String CONTENT_TYPE = "application/pdf";

    @Override
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        set(ctx, request);

        // The report is built into memory before the headers and the stream are prepared, so a build
        // failure comes before the PDF content type and attachment header are set.
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // The whole report is held in memory here, so its size is limited by the heap and not by
        // the 5120-byte response buffer.
        writeReport(ctx, report);
        response.setBufferSize(5 * 1024);
        response.setContentType(CONTENT_TYPE);
        response.setHeader("Content-Disposition", "attachment;filename=\"report.pdf\"");
        response.setHeader("Connection", "keep-alive");
        OutputStream out = response.getOutputStream();
        // Copies every buffered byte to the response in one call; after this the buffered copy is
        // no longer needed.
        report.writeTo(out);
        out.flush();
        response.flushBuffer();
    }

    /**
     * Requires Form objects under "_form" and "_user"; a missing one makes getInstance throw
     * NullPointerException before anything is built.
     */
    private void set(Context ctx, HttpServletRequest request) {
        Form form = (Form) ctx.getSessionObject("_form");
        Instance instance = form.getInstance();

        Instance user = ((Form) request.getSession().getAttribute("_user")).getInstance();
        SetAbstractNumber.set(instance, SetSettings.get(ctx.getTypeFactory(), user));
        instance.store();
    }


    /**
     * Writes the report to any stream it is given; process passes an in-memory stream so that
     * nothing reaches the client until building has finished.
     */
    private void writeReport(Context ctx, OutputStream out) throws Exception {
        Form form = (Form)ctx.getSessionObject("_form");
        Instance footPointerType = form.getInstance();

        // The builder is held as GCBuilderBase, so only the base type's build method is used here.
        GCBuilderBase gcBuilder = new GCBuilder();
        byte[] buff = gcBuilder.build(ctx);

        CommonBlank blank = new CommonBlank(buff);

        blank.getReport(out);
    }
}
