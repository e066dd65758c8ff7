package com.torvaren.customs.activity.dt;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * Puts the selected wares of the declaration on the form into the session buffer that
 * PasteWaresFromBuffer reads: "session.warebuffer" holds their ids separated by commas,
 * "session.waretype" the type of the declaration's wares.
 */
public class AddWaresToBuffer implements Activity {

    public void process(Context ctx,
                        ActionMapping mapping,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        Parameters param) throws Exception {
        HttpSession session = request.getSession();
        // As in the other ware activities, "idsWares" names the parameter that holds the ids.
        String[] ids = param.getParameterValues(param.getParameterValue("idsWares"));
        if (ids == null || ids.length == 0) {
            return;
        }
        Form form = (Form) ctx.getSessionObject("_form");
        Instance declaration = form.getInstance();
        StringBuilder buffer = new StringBuilder();
        for (String id : ids) {
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append(id);
        }
        session.setAttribute("session.warebuffer", buffer.toString());
        session.setAttribute("session.waretype",
                declaration.getType().getAttribute("wares").getValueType().getName());
    }
}
