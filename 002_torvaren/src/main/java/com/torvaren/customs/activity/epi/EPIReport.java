/*
 * Sends a PDF for the form held in the session and picks the builder by the form instance's name:
 * EpiAutoBuilder for "EpiAutoDeclaration", EpiRailwayBuilder for any other name. Before building,
 * set stamps the instance with a number derived from the user's settings and stores it. Either
 * branch wraps the built bytes in CommonBlank, prepares download headers and writes the report
 * into the response stream, adjusting the copy count first when asked.
 */
package com.torvaren.customs.activity.epi;

import com.torvaren.customs.activity.epiauto.EpiAutoBuilder;
import com.torvaren.customs.activity.epirailway.EpiRailwayBuilder;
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

public class EPIReport implements Activity {

    private static final String CONTENT_TYPE = "application/pdf";

    @Override
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {

        Form form = (Form)ctx.getSessionObject("_form");
        Instance epi = form.getInstance();

        set(ctx, request);

        byte[] buff;

        // The match is exact and case-sensitive, so a differently cased name takes the railway
        // branch, and a null name throws NullPointerException here.
        if (epi.getName().equals("EpiAutoDeclaration")){
            EpiAutoBuilder epiAutoBuilder = new EpiAutoBuilder();
            buff = epiAutoBuilder.build(ctx);

            CommonBlank blank = new CommonBlank(buff);

            response.setBufferSize(5 * 1024);
            response.setContentType(CONTENT_TYPE);
            response.setHeader("Content-Disposition", "attachment;filename=\"report.pdf\"");
            response.setHeader("Connection", "keep-alive");

            OutputStream out = response.getOutputStream();

            // Only the presence of the "copies" key counts, not its value; without it CommonBlank
            // keeps its own copy count.
            if (param.containsKey("copies")) {
                blank.setCopiesCount(1);
            }

            blank.getReport(out);
            out.flush();
            response.flushBuffer();
        } else {
            // Repeats the auto branch step for step with another builder, so any change to headers
            // or copies handling has to be made in both branches.
            EpiRailwayBuilder epiRailwayBuilder = new EpiRailwayBuilder();
            buff = epiRailwayBuilder.build(ctx);

            CommonBlank blank = new CommonBlank(buff);

            response.setBufferSize(5 * 1024);
            response.setContentType(CONTENT_TYPE);
            response.setHeader("Content-Disposition", "attachment;filename=\"report.pdf\"");
            response.setHeader("Connection", "keep-alive");

            OutputStream out = response.getOutputStream();

            if (param.containsKey("copies")) {
                blank.setCopiesCount(1);
            }

            blank.getReport(out);
            out.flush();
            response.flushBuffer();
        }
    }

    /**
     * Looks up "_form" again instead of reusing the instance from process, then reads the user
     * Form from the HTTP session; a missing "_user" attribute makes getInstance throw
     * NullPointerException.
     */
    private void set(Context ctx, HttpServletRequest request) {
        Form form = (Form) ctx.getSessionObject("_form");
        Instance instance = form.getInstance();

        Instance user = ((Form) request.getSession().getAttribute("_user")).getInstance();
        SetAbstractNumber.set(instance, SetSettings.get(ctx.getTypeFactory(), user));
        instance.store();
    }
}
