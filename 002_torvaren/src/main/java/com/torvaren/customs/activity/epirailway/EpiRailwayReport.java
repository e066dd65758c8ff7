/*
 * Builds the report for the session's form with EpiRailwayBuilder and returns it as a PDF
 * attachment named report.pdf. process runs set first, which numbers the form instance from the
 * logged-in user's settings and stores it. It then builds the bytes, wraps them in CommonBlank,
 * sets the download headers and writes the report through the response stream.
 */
package com.torvaren.customs.activity.epirailway;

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

public class EpiRailwayReport implements Activity {

    private static final String CONTENT_TYPE = "application/pdf";

    @Override
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        Form form = (Form) ctx.getSessionObject("_form");
        Instance epi = form.getInstance();

        set(ctx, request);

        byte[] buff;

        EpiRailwayBuilder epiRailwayBuilder = new EpiRailwayBuilder();
        buff = epiRailwayBuilder.build(ctx);

        CommonBlank blank = new CommonBlank(buff);
        // 5 * 1024 gives a 5120-byte buffer, which the container only accepts before content is
        // written.
        response.setBufferSize(5 * 1024);
        response.setContentType(CONTENT_TYPE);
        response.setHeader("Content-Disposition", "attachment;filename=\"report.pdf\"");
        response.setHeader("Connection", "keep-alive");
        OutputStream out = response.getOutputStream();
        // Any value under "copies" sets the count to 1; when the key is absent CommonBlank's own
        // count is used.
        if (param.containsKey("copies")) {
            blank.setCopiesCount(1);
        }
        blank.getReport(out);
        out.flush();
        response.flushBuffer();
    }

    /**
     * Requires Form objects under "_form" and "_user"; a missing one makes getInstance throw
     * NullPointerException before any header is set.
     */
    private void set(Context ctx, HttpServletRequest request) {
        Form form = (Form) ctx.getSessionObject("_form");
        Instance instance = form.getInstance();

        Instance user = ((Form) request.getSession().getAttribute("_user")).getInstance();
        SetAbstractNumber.set(instance, SetSettings.get(ctx.getTypeFactory(), user));
        instance.store();
    }
}
