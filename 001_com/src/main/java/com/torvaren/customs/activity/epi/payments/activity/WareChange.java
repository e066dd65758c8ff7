/*
 * Switches the payment calculation to one ware chosen by the user. It records that ware's
 * transitExcise choice in the session "choices" map created by SelectWaresForPSM, clears the
 * shared CommonPayment's messages, picks the ware by its 1-based position among the declaration's
 * wares, and runs a CalculatePSM for it without recomputation. The restored payments end up on the
 * CommonPayment and the calculator under "_initializer_".
 */
package com.torvaren.customs.activity.epi.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class WareChange implements Activity, PaymentConstants, PaymentInstance {
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
                        HttpServletResponse response, Parameters param) throws Exception {

        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        String ind = param.getParameterValue("itemIndex");
        int index = 0;
        // A missing or non-numeric itemIndex leaves index at 0, which matches no ware below.
        try {
            index = Integer.parseInt(ind);
        } catch (NumberFormatException e) {
        }
        String wareInd = param.getParameterValue("wareIndex");

        Map<String, String> choices = (Map<String, String>)ctx.getSessionObject("choices");
        // Keyed by the raw wareIndex string, so a second change for the same ware overwrites the
        // first; the map must already be in the session.
        choices.put(wareInd, param.getParameterValue("transitExcise"));
        ctx.putSessionObject("choices", choices);
        CommonPayment pay = (CommonPayment) ctx.getSessionObject("_payments_");
        pay.getMessages().clear();
        Form decForm = pay.getDeclarationForm();
        Collection<Instance> col = (Collection<Instance>) Util.get(decForm.getInstance(), "wares");
        Instance ware = null;
        Iterator<Instance> it = col.iterator();
        // Positions count from 1: itemIndex "3" selects the third ware, while 0 or a value past
        // the end leaves ware null.
        int i = 1;
        while (it.hasNext()) {
            Instance tmp = it.next();
            if (i++==index) {
                ware = tmp;
                break;
            }
        }
        pay.setPaymentTypeName(getPaymentInstanceName());
        CalculatePSM psm = new CalculatePSM(session, ctx.getTypeFactory(), ware, pay);
        psm.init(ctx, false);

        pay.setCustomerPayments(psm.restore());
        // Stores the 1-based position, whereas SelectWaresForPSM sets a 0-based index here.
        pay.setWareIndex(index);
        pay.setWareSize(col.size());
        ctx.putSessionObject("_initializer_", psm);
    }

    public String getPaymentInstanceName() {
        return "TDCustomPaymentsCalculation";
    }
}
