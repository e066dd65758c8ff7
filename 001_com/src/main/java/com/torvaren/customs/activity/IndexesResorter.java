/*
 * Reorders a child collection of the form instance by fields named in the request, then renumbers
 * each element's sortIndex from 1 and stores it.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.AscInstanceComparator;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.DescInstanceComparator;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class IndexesResorter implements Activity {
    public IndexesResorter() {
    }

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String childType = param.getParameterValue("typeChild");
        String sortBy = param.getParameterValue("sortby");
        String[] sortFields = sortBy != null ? sortBy.split(",") : null;
        String mode = param.getParameterValue("mode");
        // Nothing happens unless both typeChild and sortby are given. sortby is a comma-separated
        // list such as "a,b", split into the fields that are compared in order.
        if(childType != null && sortFields != null) {
            Form form = (Form)ctx.getSessionObject("_form");
            Instance in = form.getInstance();
            Collection<Instance> col = (Collection)Util.get(in, childType);
            ArrayList list = new ArrayList(col);
            Object comparator = null;
            // Only mode "desc" sorts in descending order; any other value, including none, sorts
            // in ascending order.
            if("desc".equals(mode)) {
                comparator = new DescInstanceComparator(sortFields);
            } else {
                comparator = new AscInstanceComparator(sortFields);
            }

            Collections.sort(list, (Comparator)comparator);
            // The collection is emptied and refilled from the sorted copy, so its own iteration
            // order follows the sort before numbering.
            col.clear();
            col.addAll(list);
            // Pre-increment numbers the first element 1, the second 2, and so on. Each element is
            // stored, and then the parent is stored.
            short i = 0;

            for(Instance inst : col) {
                Util.set(inst, new Short((++i)), "sortIndex");
                inst.store();
            }

            in.store();
        }
    }
}
