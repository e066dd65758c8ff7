package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

/**
 * The DT Payment2All for an EC declaration: default payments of every ware are computed and stored
 * with EcSave, which keeps the ware's and its individual waybill's payment lists in step.
 */
public class Payment2All extends com.torvaren.customs.activity.dt.payments.activity.Payment2All {

    @Override
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
            Parameters param) throws Exception {
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        CommonPayment pay = (CommonPayment) ctx.getSessionObject("_payments_");
        pay.getMessages().clear();
        Form decForm = pay.getDeclarationForm();
        decForm.update(param);
        // "duties" must parse as a Long, as in the DT activity.
        defineCommon(pay, param.getParameterValue("duties"));
        Collection<Instance> col = Util.getCollection(decForm.getInstance(), "wares");
        pay.setPaymentTypeName(getPaymentInstanceName());

        // Keys are 1-based ware positions, values isSimple() of that ware's payments.
        Map<Integer, Boolean> simpleMap = new HashMap<Integer, Boolean>();
        InitializerII init = null;
        int index = 0;
        for (Instance ware : col) {
            init = new InitializerII(session, ctx.getTypeFactory(), ware, pay);
            init.init();
            pay.setCustomerPayments(init.restore());
            index += 1;
            pay.setWareIndex(index);
            pay.setWareSize(col.size());
            EcSave.store(pay.getCustomerPayments(), new Parameters());
            simpleMap.put(index, pay.getCustomerPayments().isSimple());
        }
        ctx.putSessionObject("_initializer_", init);
        ctx.putSessionObject("simple_map", simpleMap);
    }
}
