/*
 * Prepares the session's payment state for a declaration. It looks up the payment types valid on
 * the request's global date and builds a CommonPayment holding them. For each type that a
 * DutiesInitializer can resolve, it also adds one sub and one feature. The result is placed under
 * "_payments_" in this context's session, where the other payment activities read it.
 */
package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.initializer.DutiesInitializer;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class EcPayment implements Activity, PaymentConstants {

    public EcPayment() {
    }

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        // Discards any "simple_map" left in the session before the state is rebuilt.
        ctx.removeSessionObject("simple_map");
        Form decForm = (Form) ctx.getParent().getSessionObject("_form");
        Instance dec = decForm.getInstance();
        Date globalDate = Util.getGlobalDate(request);
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        TypeFactory fac = ctx.getTypeFactory();
        PredictableType type = (PredictableType) fac.getType("PaymentsTypeClassifier");
        type.setPageSize(-1);
        Instance in = type.newInstance();
        // The example handed to the "OnOff" filter carries paymentType 1 and the global date as
        // both onDate and offDate.
        Util.set(in, new Short((short) 1), "paymentType");
        Util.set(in, globalDate, "onDate");
        Util.set(in, globalDate, "offDate");
        Collection<Instance> col = type.filterByExample("OnOff", in).getInstances();
        CommonPayment common = new CommonPayment(dec);
        common.setCommonPaymentTypes(col);
        DutiesInitializer di = null;
        for(Iterator<Instance> it = col.iterator(); it.hasNext();){
            Instance p = it.next();
            di = new DutiesInitializer(session, fac, dec, p);
            Instance sub = di.init();
            // Types whose initializer returns no sub are left out; the feature is read from the
            // same initializer right after init.
            if (sub != null) {
                common.addCommonSub(sub);
                common.addCommonFeature(di.getFeature());
            }
        }
        ctx.putSessionObject("_payments_", common);
    }

}
