/*
 * Sets up the payment session for a declaration. It loads the payment types with paymentType 1
 * that are valid on the request's global date, and wraps the declaration held in the parent
 * context's "_form" form in a CommonPayment with those types. It then decides the NOT_CONTINUE
 * flag from the wares' nomenclature codes. The CommonPayment is stored as "_payments_", where
 * KtsPayment2 and KtsPayment2All read it.
 */
package com.torvaren.customs.activity.kts.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.activity.Payment1;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class KtsPayment1 extends Payment1 {

    @Override
    public void process(Context ctx, ActionMapping mapping,
                        HttpServletRequest request,
                        HttpServletResponse response, Parameters param)
            throws Exception {

        Date globalDate = Util.getGlobalDate(request);
        Session session = (Session) request.getSession()
                .getAttribute("hibernate_session");
        TypeFactory fac = ctx.getTypeFactory();
        PredictableType type = (PredictableType) fac
                .getType("PaymentsTypeClassifier");
        type.setPageSize(-1);
        Instance in = type.newInstance();
        // The example instance drives the "OnOff" filter: onDate and offDate both equal the global
        // date.
        Util.set(in, new Short((short) 1), "paymentType");
        Util.set(in, globalDate, "onDate");
        Util.set(in, globalDate, "offDate");
        Collection<Instance> col = type.filterByExample("OnOff", in)
                .getInstances();
        Form decForm = (Form) ctx.getParent().getSessionObject("_form");
        Instance dec = decForm.getInstance();
        Date date = (Date) Util.get(dec, "declarationDate");
        date = date == null ? Util.getCurrentDate() : date;
        CommonPayment common = new CommonPayment(dec);
        common.setCommonPaymentTypes(col);
        Collection<Instance> wares = (Collection) Util.get(dec, "wares");
        // NOT_CONTINUE is removed only when there is at least one ware and every ware's code is
        // non-null with four or more characters. Codes "8703" and "870" put false, and so does an
        // empty ware list.
        if (wares.size() != 0) {
            boolean isCon = true;
            for (Instance w : wares) {
                String code = (String) Util.get(w, "nomenclature.code");
                isCon = isCon && code != null && code.length() >= 4;
            }
            if (isCon) {
                ctx.removeSessionObject("NOT_CONTINUE");
            } else {
                ctx.putSessionObject("NOT_CONTINUE", false);
            }
        } else {
            ctx.putSessionObject("NOT_CONTINUE", false);
        }
        ctx.putSessionObject("_payments_", common);
    }
}
