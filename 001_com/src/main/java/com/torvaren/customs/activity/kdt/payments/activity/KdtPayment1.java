/*
 * Builds the shared payment state for the declaration in the parent form and stores it under
 * "_payments_", where KdtPayment2 reads it. It loads the payment types of type 1 that are valid on
 * the global date. It then runs a DutiesInitializer for each type and keeps the subobject and
 * feature that each one yields.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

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

/**
 * Составление платежек. Посылка для jsp
 * */
public class KdtPayment1 implements Activity, PaymentConstants {

    public void process(Context ctx,
    		  ActionMapping mapping,
              HttpServletRequest request,
              HttpServletResponse response,
              Parameters param) throws Exception {
    	ctx.removeSessionObject("simple_map");
        Form decForm = (Form)ctx.getParent().getSessionObject("_form");
        Instance dec = decForm.getInstance();
        Date globalDate = Util.getGlobalDate(request);
    	Session session = (Session)request.getSession().getAttribute("hibernate_session");
        TypeFactory fac = ctx.getTypeFactory();
        PredictableType type = (PredictableType)fac.getType("PaymentsTypeClassifier");
        type.setPageSize(-1);
        // The example instance carries paymentType 1 and the global date as both onDate and
        // offDate for the "OnOff" filter.
        Instance in = type.newInstance();
        Util.set(in, new Short((short)1), "paymentType");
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
            // A sub and its feature are added together or not at all, which keeps the two lists
            // aligned by position; KdtPayment2.defineCommon relies on that alignment.
            if(sub != null){
                common.addCommonSub(sub);
                common.addCommonFeature(di.getFeature());
            }
        }
        ctx.putSessionObject("_payments_", common);
    }
}
