/*
 * Pushes the request parameters into the ware form of the session's CustomerPayments, read from
 * the CommonPayment stored under "_payments_". Nothing is written when there is no
 * CustomerPayments or it has no ware form, and no payment records are stored here.
 */
package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class EcDtEcSave implements Activity {

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        CommonPayment common = (CommonPayment) ctx.getSessionObject("_payments_");
        CustomerPayments pay = common.getCustomerPayments();
        if (pay != null) updateWare(pay, param);
    }

    private void updateWare(CustomerPayments pay, Parameters param) {
        Form form = pay.getWareForm();
        if(form != null) form.update(param);
    }

}
