/*
 * Appends "reasons" children to the declaration on the session form, one for each cost method in
 * the ReasonApplyMethodClassifier whose code is below a limit. When the form's static text for
 * "costMethod.code" is not "*", the limit is the declaration's own method code. When it is "*",
 * the limit is the highest method code among the declaration's wares. In both branches, classifier
 * entries are fetched through the "FullOnOff" filter with an example whose on and off dates are
 * both the request's global date. Each code is used at most once, and each new reason is stored as
 * soon as it is built.
 */
package com.torvaren.customs.activity.dts2;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class FillInReasson implements Activity {
    public void process(Context ctx, ActionMapping mapping,
                        HttpServletRequest request, HttpServletResponse response,
                        Parameters param) throws Exception {
        Form form = (Form) ctx.getSessionObject("_form");
        Instance dec = form.getInstance();
        TypeFactory fac = ctx.getTypeFactory();
        Instance ex = fac.getType("ReasonApplyMethodClassifier").newInstance();
        Type type = ex.getType();

        String numberMethods = form.getStaticText("costMethod.code");
        if (!numberMethods.equals("*")) {
            int numberMethod = 0;
            try {
                // A declaration method code that is not an integer ends the activity without
                // adding any reasons.
                numberMethod = Integer.parseInt((String) Util.get(dec,
                        "costMethod.code"));
            } catch (NumberFormatException e) {
                return;
            }
            Date dateOn = Util.getGlobalDate(request);
            // The same global date is set as both bounds of the example passed to the "FullOnOff"
            // filter.
            Util.set(ex, dateOn, "onDate");
            Util.set(ex, dateOn, "offDate");
            Collection<Instance> col = ((PredictableType) type)
                    .filterByExample("FullOnOff", ex).getInstances();
            if (col != null) {
                // Holds the codes already turned into reasons during this call, so only the first
                // classifier entry for each code is used.
                HashSet<Integer> set = new HashSet<Integer>();
                // New reasons go after any reasons that already exist, and sortIndex continues
                // from the current size. With two existing reasons, the next ones get 2, 3 and so
                // on.
                Collection<Instance> colReason = (Collection) Util.get(dec,
                        "reasons");
                for (Instance in : col) {
                    Instance reason = Util.getAttributeType(dec.getType(),
                            "reasons").newInstance();
                    try {
                        Integer cm = Integer.parseInt((String) Util.get(in,
                                "costMethod"));
                        if (set.contains(cm)) {
                            continue;
                        }
                        // Only codes below the limit pass. With a limit of 4, classifier codes 1,
                        // 2 and 3 give reasons, and 4 or more are skipped.
                        if (cm < numberMethod) {
                            set.add(cm);
                        } else {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        // A classifier entry whose costMethod is not an integer is skipped, and
                        // the loop carries on.
                        continue;
                    }
                    // Without an existing collection, a fresh list starts the sortIndex numbering
                    // at 0.
                    if (colReason == null) {
                        colReason = new ArrayList<Instance>();
                    }
                    Util.set(reason, dec, "declaration");
                    Util.set(reason, Util.get(in, "costMethod"),
                            "reason.costMethod");
                    Util.set(reason, (String) Util.get(in, "name"),
                            "reason.name");
                    Util.set(reason, (short) colReason.size(), "sortIndex");
                    // Stored before it is counted, so the next reason's sortIndex is one higher.
                    reason.store();
                    colReason.add(reason);
                }
            } else {
                return;
            }
        } else if (numberMethods.equals("*")) {
            Collection<Instance> waresCol = (Collection) Util.get(dec,
                    "wares");
            // Starts at 0, so with no wares only classifier codes below 0 could pass. Wares with
            // codes 2, 5 and 3 set the limit to 5.
            Integer numberMethod = 0;
            if (waresCol != null) {
                for (Instance wares : waresCol) {
                    try {
                        if (numberMethod < Integer.parseInt((String) Util.get(wares, "costMethod.code"))) {
                            numberMethod = Integer.parseInt((String) Util.get(wares, "costMethod.code"));
                        }
                    } catch (NumberFormatException e) {
                        // One ware with a non-integer code ends the activity with no reasons
                        // added.
                        return;
                    }
                }
            }
            Date dateOn = Util.getGlobalDate(request);
            Util.set(ex, dateOn, "onDate");
            Util.set(ex, dateOn, "offDate");
            Collection<Instance> col = ((PredictableType) type)
                    .filterByExample("FullOnOff", ex).getInstances();
            if (col != null) {
                HashSet<Integer> set = new HashSet<Integer>();
                Collection<Instance> colReason = (Collection) Util.get(dec,
                        "reasons");
                // Same selection and building as the first branch, using the limit taken from the
                // wares.
                for (Instance in : col) {
                    Instance reason = Util.getAttributeType(dec.getType(),
                            "reasons").newInstance();
                    try {
                        Integer cm = Integer.parseInt((String) Util.get(in,
                                "costMethod"));
                        if (set.contains(cm)) {
                            continue;
                        }
                        if (cm < numberMethod) {
                            set.add(cm);
                        } else {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (colReason == null) {
                        colReason = new ArrayList<Instance>();
                    }
                    Util.set(reason, dec, "declaration");
                    Util.set(reason, Util.get(in, "costMethod"),
                            "reason.costMethod");
                    Util.set(reason, (String) Util.get(in, "name"),
                            "reason.name");
                    Util.set(reason, (short) colReason.size(), "sortIndex");
                    reason.store();
                    colReason.add(reason);
                }
            } else {
                return;
            }
        }
    }
}
