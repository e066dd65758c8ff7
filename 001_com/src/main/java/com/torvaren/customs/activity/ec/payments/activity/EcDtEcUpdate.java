/*
 * Applies the request parameters to the current ware, then reruns the per-ware fee calculation of
 * EcDtEcPayment2All with the same context and parameters. The CommonPayment under "_payments_" and
 * its CustomerPayments must both exist; a null ware skips both steps.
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
import org.configurator.Instance;

public class EcDtEcUpdate implements Activity {

    @Override
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        CommonPayment common = (CommonPayment) ctx.getSessionObject("_payments_");
        CustomerPayments pay  = common.getCustomerPayments();
        Instance ware = pay.getWare();
        if (ware != null) {
            // A new form is bound to the ware under the name "ware", instead of using the form
            // kept by CustomerPayments.
            Form wareForm = new Form(ware.getType(), ware, "ware");
            wareForm.update(param);
            new EcDtEcPayment2All().process(ctx, mapping, request, response, param);
        }
    }

}
