/*
 * Returns a PDF for the form in the session. set first derives a number from the current user's
 * settings, applies it to the form instance and stores it. Then Dcc1Builder produces bytes from
 * the context, and a CommonBlank writes them to the response as report.pdf.
 */
package com.torvaren.customs.activity.dcc1;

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

public class Dcc1Report implements Activity {
    private static final String CONTENT_TYPE = "application/pdf";

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
            HttpServletResponse response, Parameters param) throws Exception {
        set(ctx, request);
    	// The builder runs after set, so the number is already on the instance and stored when the
    	// context is built into bytes.
    	Dcc1Builder b = new Dcc1Builder();
        byte[] buff = b.build(ctx);
        CommonBlank blank = new CommonBlank(buff);
        // The buffer size has to be fixed before the first byte of the body, which is why it comes
        // before getOutputStream.
        response.setBufferSize(5*1024);
        response.setContentType(CONTENT_TYPE);
        response.setHeader("Content-Disposition", "attachment;filename=\"report.pdf\"");
        response.setHeader("Connection", "keep-alive");
        OutputStream out = response.getOutputStream();
        blank.getReport(out);
        out.flush();
        response.flushBuffer();
    }
    
    /**
     * "_form" must hold a Form in the context session and "_user" a Form in the HTTP session; a
     * missing entry fails on getInstance.
     */
    private void set(Context ctx, HttpServletRequest request) {
        Form form = (Form) ctx.getSessionObject("_form");
        Instance instance = form.getInstance();
        Instance user = ((Form) request.getSession().getAttribute("_user")).getInstance();
        SetAbstractNumber.set(instance, SetSettings.get(ctx.getTypeFactory(), user));
        instance.store();
    }
}
