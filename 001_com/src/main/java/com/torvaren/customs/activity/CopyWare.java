/*
 * Copies the ware in this context's session form into a new instance of the same type and appends
 * it to a collection of the parent context's form instance. The typeChild request parameter names
 * that collection. Values pass from the session form through TypeConverter into the new instance.
 * For some ware types the copy is also added to the declaration's wares, and for ECWare types its
 * description and document lists are merged into the declaration and the individual waybill.
 * converter.store runs only after every collection has been updated, and the copy then becomes the
 * current form.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.user.log.WareMysticismLogging;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.TypeConverter;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class CopyWare implements Activity {

    public void process(Context ctx, ActionMapping mapping,
            HttpServletRequest request, HttpServletResponse response,
            Parameters param) throws Exception {
        // The current ware form must already sit in this context's session under "_form"; the
        // parent context holds the owning declaration form.
        Form ware = (Form) ctx.getSessionObject("_form");
        Instance wareIns = ware.getInstance();
        String typeChild = param.getParameterValue("typeChild");
        Form dec = (Form) ctx.getParent().getSessionObject("_form");
        Instance decInstance = dec.getInstance();
        // col is the parent collection named by typeChild; the copy's wareIndex is derived from
        // its size further down.
        Collection<Instance> col = (Collection<Instance>) Util.get(decInstance,
                typeChild);
        Instance to = ware.getType().newInstance();
        TypeConverter converter = new TypeConverter(ware.getInstance(), to);
        // convertTypes fills to from the source ware, and its return value replaces to, so every
        // later step works on the converted instance.
        to = converter.convertTypes(request, ware.getInstance(), to);

        // For these two ware types liabilityDate is copied by hand from the source after
        // conversion.
        if (Util.instanceOf(to, "STExWare") || Util.instanceOf(to, "STImWare"))
            Util.set(to, Util.get(ware.getInstance(), "liabilityDate"),
                    "liabilityDate");

        if (Util.instanceOf(to, "EpiDefaultedWare")
                || Util.instanceOf(to, "ECWare") || Util.instanceOf(to, "PDWare")) {
            // These ware types must also be registered in the wares collection of the declaration
            // reached through the parent instance's declaration attribute.
            Collection<Instance> colFromDecl = (Collection<Instance>) Util.get(
                    (Instance) Util.get(decInstance, "declaration"), "wares");
            colFromDecl.add(to);

            if (Util.instanceOf(to, "ECWare")) {
                // The individual waybill is read from the source ware, so the copy's child records
                // join the same waybill as the original.
                Instance individualWaybill = (Instance) Util.get(wareIns,
                        "individualWaybill");
                Collection<Instance> wareDescriptionFromDecl = Util
                        .getCollection((Instance) Util.get(decInstance,
                                "declaration"), "ECWareDescription");
                Collection<Instance> wareDescriptionFromWaybill = Util
                        .getCollection(individualWaybill, "ECWareDescription");
                // The copy's ECWareDescription entries go into both the declaration list and the
                // waybill list, so each of them sees the new descriptions.
                wareDescriptionFromDecl.addAll(Util.getCollection(to,
                        "ECWareDescription"));
                wareDescriptionFromWaybill.addAll(Util.getCollection(to,
                        "ECWareDescription"));

                Collection<Instance> precedingDocs = Util
                        .getCollection(individualWaybill,
                                "ECPrecedingDocument");
                precedingDocs.addAll(Util.getCollection(to,
                        "ECPrecedingDocument"));

                Collection<Instance> presentedDocs = Util.getCollection(
                        individualWaybill, "ECPresentedDocument");
                presentedDocs.addAll(Util.getCollection(to,
                        "ECPresentedDocument"));

                // ECDTWare copies also bring their IPO and payment records into the waybill.
                if (Util.instanceOf(to, "ECDTWare")) {
                    Collection<Instance> wareIpo = Util.getCollection(
                            individualWaybill, "ECWareIPO");
                    wareIpo.addAll(Util.getCollection(to, "ECWareIPO"));

                    Collection<Instance> payments = Util.getCollection(
                            individualWaybill, "payments");
                    payments.addAll(Util.getCollection(to, "payments"));
                }
            }
        }

        // wareIndex is one more than the collection size before the add. With 3 existing wares,
        // for example, the copy gets 4. The cast to short wraps above 32767.
        Util.set(to, Short.valueOf((short) (col.size() + 1)), "wareIndex");
        col.add(to);
        // The copy is stored only after it has been placed in every collection above.
        converter.store();
        // Putting a new form on the copy into the session makes the copy the ware that is shown
        // next.
        ware = new Form(to.getType(), to);
        ctx.putSessionObject("_form", ware);
        String event = param.getParameterValue("logEvent");
        if (event != null && event.length() > 0)
            new WareMysticismLogging().saveLog(request, decInstance, event);
    }
}
