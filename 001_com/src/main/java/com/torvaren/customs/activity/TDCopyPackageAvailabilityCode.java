/*
 * Applies the current form's packageAvailabilityCode to every ware of the same declaration,
 * including the ware being edited. The form is first updated from the request, so the value copied
 * is the one the user just submitted.
 */
package com.torvaren.customs.activity;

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

public class TDCopyPackageAvailabilityCode implements Activity {
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
                        HttpServletResponse response, Parameters param) throws Exception {
        Form form = (Form) ctx.getSessionObject("_form");
        // Without this update the code read below would be the previous value, not the newly
        // submitted one.
        form.update(param);

        Instance sourceWare = form.getInstance();
        String sourcePackageAvailabilityCode = (String) Util.get(sourceWare, "packageAvailabilityCode");
        Instance declaration = (Instance) Util.get(sourceWare, "declaration");
        Collection<Instance> wares = Util.getCollection(declaration, "wares");
        for (Instance ware : wares) {
            // The value is copied as it is, even when it is null or empty; nothing here skips it.
            Util.set(ware, sourcePackageAvailabilityCode, "packageAvailabilityCode");
        }
    }
}
