/*
 * Prints commission debits: loads each requested id of the named type and stores the instances as
 * a CollectionForm under "_form" in the session. It then streams ComissionDebitsBuilder output to
 * the response as an inline printable file.
 */
package com.torvaren.customs.activity.comission;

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

public class ComissionDebitsReportActivity implements Activity {

    public void process(
            Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
            Parameters param
    ) throws Exception {

        String name = param.getParameterValue("typeName");
        String[] iid = param.getParameterValues("iid");
        // The headers are set before the output stream is taken and are sent even when no body
        // follows.
        response.setContentType("application/its-printable");
        response.setHeader("Content-Disposition", "inline;filename=\"report.prt\"");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("Content-type", "application/its-printable; charset=cp1251");
        OutputStream output = response.getOutputStream();

        // With no type name or no ids, only the headers go out and the body stays empty.
        if (name != null && iid.length > 0) {
            Collection<Instance> collection = new LinkedList<Instance>();
            Type type = ctx.getTypeFactory().getType(name);
            for (String id : iid) {
                // Each id must parse as a long; otherwise NumberFormatException propagates out of
                // process.
                Instance instance = type.getInstance(new Long(id));
                collection.add(instance);
            }
            // build reads its input from this session key, so it must be stored before the call.
            ctx.putSessionObject("_form", new CollectionForm(collection, type));
            ComissionDebitsBuilder builder = new ComissionDebitsBuilder();
            byte[] buffer = builder.build(ctx);
            output.write(buffer);
        }
        output.flush();
    }
}
