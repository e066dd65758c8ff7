/*
 * Builds a PDF for the form held in the session with Dts2Builder and sends it to the client as a
 * download named report.pdf. process first calls set, which stamps the form instance with a number
 * taken from the logged-in user's settings and stores it. It then builds the bytes, wraps them in
 * CommonBlank, sets the headers and lets the blank write its report into the response stream.
 */
package com.torvaren.customs.activity.dts2;

import com.torvaren.customs.condition.activity.SetAbstractNumber;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.report.CommonBlank;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class Dts2Report implements Activity {

    private static final String CONTENT_TYPE = "application/pdf";
    @Override
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        set(ctx, request);

        byte[] buff;

        Dts2Builder dts2Builder = new Dts2Builder();
        buff = dts2Builder.build(ctx);

        CommonBlank blank = new CommonBlank(buff);
        // 5 * 1024 is 5120 bytes; the servlet container only accepts a buffer size before content
        // is written, so this must stay ahead of blank.getReport.
        response.setBufferSize(5 * 1024);
        response.setContentType(CONTENT_TYPE);
        response.setHeader("Content-Disposition", "attachment;filename=\"report.pdf\"");
        response.setHeader("Connection", "keep-alive");
        OutputStream out = response.getOutputStream();

        blank.getReport(out);
        out.flush();
        // Commits the response, so no header or status can be changed after this point.
        response.flushBuffer();
    }

    /**
     * Requires "_form" in the context session and "_user" in the HTTP session, both as Form
     * objects; if either is absent the cast gives null and getInstance throws NullPointerException
     * before any header is set.
     */
    private void set(Context ctx, HttpServletRequest request) {
        Form form = (Form) ctx.getSessionObject("_form");
        Instance instance = form.getInstance();

        Instance user = ((Form) request.getSession().getAttribute("_user")).getInstance();
        SetAbstractNumber.set(instance, SetSettings.get(ctx.getTypeFactory(), user));
        instance.store();
    }
}
