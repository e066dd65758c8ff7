/*
 * Copies one or more stored wares, given by id in the iid parameters, into new instances of the
 * type named by typeName, and appends each copy to the wares collection of an owner instance. When
 * _copyTwo is present the owner is this context's form; otherwise it is the parent context's form.
 * Each copy goes through TypeConverter and, depending on its type, is attached to the
 * declaration's wares and to the owner's description, document, IPO and payment lists. It is then
 * stored, and the Hibernate session kept in the HTTP session is flushed before the next id. When
 * exactly one id is copied, its index and instance are left in the session.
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
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.hibernate.Session;

public class CopyWares implements Activity {

    public void process(Context ctx, ActionMapping mapping,
            HttpServletRequest request, HttpServletResponse response,
            Parameters param) throws Exception {
        TypeFactory fac = ctx.getTypeFactory();
        String[] iid = param.getParameterValues("iid");
        String typeDecl = param.getParameterValue("typeName");
        Type type = fac.getType(typeDecl);

        // Only the presence of _copyTwo matters, not its value; the same holds for _makeFullCopy
        // below.
        boolean copyTwo = param.getParameterValue("_copyTwo") != null;
        Form f;
        if (copyTwo)
            f = (Form) ctx.getSessionObject("_form");
        else
            f = (Form) ctx.getParent().getSessionObject("_form");
        Instance ownerInstance = f.getInstance();
        Collection<Instance> col = (Collection<Instance>) Util.get(
                f.getInstance(), "wares");
        // The Hibernate session is read from the HTTP session attribute hibernate_session; it is
        // flushed after each copy.
        Session session = (Session) request.getSession().getAttribute(
                "hibernate_session");
        // to1 starts as a blank instance and is replaced by each copy, so after the loop it holds
        // the last copy made.
        Instance to1 = type.newInstance();
        boolean isFullCopy = param.getParameterValue("_makeFullCopy") != null;
        for (int i = 0; i < iid.length; i++) {
            long id = Long.parseLong(iid[i]);
            // Each source ware is loaded by id through the same type that creates the copies, so
            // all ids must belong to that type.
            Instance ware = type.getInstance(id);
            Instance to = type.newInstance();
            // The last flag passes the full-copy choice from the request on to the converter.
            TypeConverter converter = new TypeConverter(ware, to, false,
                    isFullCopy);
            to = converter.convertTypes(request, ware, to);

            if (Util.instanceOf(to, "EpiDefaultedWare")
                    || Util.instanceOf(to, "ECWare")
                    || Util.instanceOf(to, "PDWare")) {
                // Here the declaration is read from the source ware itself, not from the owner
                // instance.
                Collection<Instance> colFromDecl = (Collection<Instance>) Util
                        .get((Instance) Util.get(ware, "declaration"), "wares");
                colFromDecl.add(to);

                if (Util.instanceOf(to, "ECWare")) {
                    Collection<Instance> wareDescriptionFromDecl = Util
                            .getCollection(
                                    (Instance) Util.get(ware, "declaration"),
                                    "ECWareDescription");

                    // The description, document, IPO and payment lists are merged into the owner
                    // instance, not into a waybill read from the ware.
                    Collection<Instance> wareDescriptionFromWaybill = Util
                            .getCollection(ownerInstance, "ECWareDescription");
                    wareDescriptionFromDecl.addAll(Util.getCollection(to,
                            "ECWareDescription"));
                    wareDescriptionFromWaybill.addAll(Util.getCollection(to,
                            "ECWareDescription"));

                    Collection<Instance> precedingDocs = Util.getCollection(
                            ownerInstance, "ECPrecedingDocument");
                    precedingDocs.addAll(Util.getCollection(to,
                            "ECPrecedingDocument"));

                    Collection<Instance> presentedDocs = Util.getCollection(
                            ownerInstance, "ECPresentedDocument");
                    presentedDocs.addAll(Util.getCollection(to,
                            "ECPresentedDocument"));

                    if (Util.instanceOf(to, "ECDTWare")) {
                        Collection<Instance> wareIpo = Util.getCollection(
                                ownerInstance, "ECWareIPO");
                        wareIpo.addAll(Util.getCollection(to, "ECWareIPO"));

                        Collection<Instance> payments = Util.getCollection(
                                ownerInstance, "payments");
                        payments.addAll(Util.getCollection(to, "payments"));
                    }
                }
            }

            // col grows by one on each pass, so the indexes are consecutive. With 2 existing wares
            // and 3 ids, for example, the copies get 3, 4 and 5.
            Util.set(to, Short.valueOf((short) (col.size() + 1)), "wareIndex");
            col.add(to);
            to.store();
            to1 = to;
            // Flushing inside the loop writes each copy before the next source ware is loaded and
            // indexed.
            session.flush();
        }
        // With several ids no single copy is recorded, so wareIndexForCopy and instWare keep
        // whatever values the session already held.
        if (iid.length == 1) {
            String indexWare = Util.get(to1, "wareIndex").toString();
            ctx.putSessionObject("wareIndexForCopy", indexWare);
            ctx.putSessionObject("instWare", to1);
        }
        // A log entry is written against the owner instance only when logEvent is non-empty.
        String event = param.getParameterValue("logEvent");
        if (event != null && event.length() > 0)
            new WareMysticismLogging().saveLog(request, f.getInstance(), event);
    }
}
