/*
 * Builds a commission PDF from instances picked by request parameters. "typeName" selects the
 * type, and each "iid" value is resolved to an instance of it. The instances are placed together
 * as a CollectionForm under "_form" in the session, then ComissionBuilder builds from the context.
 * The bytes go into a ComplexCommonBlank that is sent as a downloadable report.pdf.
 */
package com.torvaren.customs.activity.comission;

import com.torvaren.customs.report.ComplexCommonBlank;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

public class ComissionReport implements Activity {
    private static final String CONTENT_TYPE = "application/pdf";
    private static final int PAGE_SIZE = 105;
    
    @Override
    public void process(Context ctx, ActionMapping mapping,
            HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String name = param.getParameterValue("typeName");
        String[] iid = param.getParameterValues("iid");
        ComplexCommonBlank blank = new ComplexCommonBlank();
        // When the type name is null or no ids are given, the block is skipped, and the response
        // still carries a blank with no report added.
        if (name != null && iid.length > 0) {
            Collection<Instance> col = new LinkedList<Instance>();
            Type type = ctx.getTypeFactory().getType(name);
            // Each id goes through new Long, so a bad number aborts with NumberFormatException.
            // Instances keep request order: ids {"3", "7"} give instance 3, then instance 7.
            for (String id : iid) {
                Instance in = type.getInstance(new Long(id));
                col.add(in);
            }
            // The session form is swapped before the builder runs because the builder only
            // receives the context, not the collection.
            ctx.putSessionObject("_form", new CollectionForm(col, type));                    
            ComissionBuilder builder = new ComissionBuilder();
            byte[] buff = builder.build(ctx);
            blank.addReport(buff);
        }
        response.setBufferSize(5 * 1024);
        response.setContentType(CONTENT_TYPE);
        response.setHeader("Content-Disposition", "attachment;filename=\"report.pdf\"");
        response.setHeader("Connection", "keep-alive");
        // Headers and buffer size must be set before output starts; after getReport, both the
        // stream and the response buffer are flushed.
        OutputStream out = response.getOutputStream();
        blank.getReport(out);
        out.flush();
        response.flushBuffer();
    }
}
