/*
 * Finds the installed version and the next available update among UpdatesLog rows, and puts forms
 * for them into the session. The first row with state 5 gives the current version, which defaults
 * to 1.0 when there is none. The code then looks for a state 4 row one minor step later and,
 * failing that, for the next major version at minor 0.
 */
package com.torvaren.customs.update;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class AvailableUpdates implements Activity {
    public void process (Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        TypeFactory fac = ctx.getTypeFactory();
        Type type = fac.getType("UpdatesLog");
        Instance curr = type.newInstance();
        // These defaults apply when no state 5 row exists, so the search then tries 1.1 and after
        // that 2.0.
        int major = 1, minor = 0;
        Util.set(curr, new Short(Short.parseShort("5")), "state");
        PredictableType ct = (PredictableType) curr.getType();
        // The page size is set on the type shared by every lookup here: -1 for this one and 1 for
        // the later ones.
        ct.setPageSize(-1);
        Collection<Instance> col = ct.filterByExample("Current", curr).getInstances();
        if (col.size() > 0) {
            Instance in = col.iterator().next();
            Form form = new Form(in.getType(), in);
            ctx.putSessionObject("_form", form);
            major = (Integer) Util.get(in, "major");
            minor = (Integer) Util.get(in, "minor");
        } else {
            // Without this removal, a form from an earlier request would stay in the session.
            ctx.removeSessionObject("_form");
        }

        // The same example instance is reused. For example, current 2.3 first searches for a state
        // 4 row numbered 2.4.
        Util.set(curr, new Short(Short.parseShort("4")), "state");
        Util.set(curr, new Integer(major), "major");
        Util.set(curr, new Integer(minor+1), "minor");
        ct.setPageSize(1);
        col = ct.filterByExample("Update", curr).getInstances();
        if (col.size() > 0) {
            Instance in = col.iterator().next();
            Form form = new Form(in.getType(), in);
            ctx.putSessionObject("_custom_update_", form);
        } else {
            // No minor step was found, so current 2.3 now searches for 3.0.
            Util.set(curr, new Short(Short.parseShort("4")), "state");
            Util.set(curr, new Integer(major+1), "major");
            Util.set(curr, new Integer(0), "minor");
            col = ct.filterByExample("Update", curr).getInstances();
            if (col.size() > 0) {
                Instance in = col.iterator().next();
                Form form = new Form(in.getType(), in);
                ctx.putSessionObject("_custom_update_", form);
            } else {
                ctx.removeSessionObject("_custom_update_");
            }
        }
    }
}
