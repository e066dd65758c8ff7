/*
 * Starts a payment calculation for a declaration by creating a new CommonPayment and putting it in
 * the session as "_payments_", replacing any earlier one. It loads the payment types of kind 1
 * that the "OnOff" filter returns for the request's global date and attaches them as the common
 * payment types. It then sets or clears the "NOT_CONTINUE" session flag according to whether every
 * ware carries a nomenclature code of at least four characters.
 */
package com.torvaren.customs.activity.fccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.activity.Payment1;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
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

public class FccpPayment1 extends Payment1 {
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param)
        throws Exception {

        CommonPayment common = null;
        Date globalDate = Util.getGlobalDate(request);

        Session session = (Session)request.getSession().getAttribute("hibernate_session");
        TypeFactory fac = ctx.getTypeFactory();
        PredictableType type = (PredictableType)fac.getType("PaymentsTypeClassifier");
        type.setPageSize(-1);
        Instance in = type.newInstance();
        Util.set(in,new Short((short)1),"paymentType");
        Util.set(in,globalDate,"onDate");
        Util.set(in,globalDate,"offDate");
        Collection<Instance> col = type.filterByExample("OnOff", in).getInstances();
        // The declaration comes from the parent context's "_form", so the parent must hold a form
        // before this runs.
        Form decForm = (Form)ctx.getParent().getSessionObject("_form");
        Instance dec = decForm.getInstance();

        Date date = (Date)Util.get(dec,"declarationDate");

        date = (date == null)? Util.getCurrentDate():date;
        common = new CommonPayment(dec);
        common.setCommonPaymentTypes(col);

        Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
        if (wares.size() != 0) {
            boolean isCon = true;
            Instance w;
            String code;
            // The update clause runs after each body, so it tests the code just read; one ware
            // with a null or short code, e.g. "12" beside "8471", makes isCon false for the rest
            // of the loop.
            for(Iterator iterator = wares.iterator(); iterator.hasNext(); isCon = isCon && code != null && code.length() >= 4) {
                w = (Instance)iterator.next();
                code =  (String)Util.get(w, "nomenclature.code");
            }
            // The flag is removed only when all wares pass; an empty ware list sets it as well.
            if (isCon) {
                ctx.removeSessionObject("NOT_CONTINUE");
            }
            else {
                ctx.putSessionObject("NOT_CONTINUE", false);
            }
        }
        else {
            ctx.putSessionObject("NOT_CONTINUE", false);
        }
        ctx.putSessionObject("_payments_", common);

	}
}
