/*
 * Recalculates customs payments for one ware of the declaration. The request's item index picks
 * the ware from the declaration form's wares. A CalculatePSM built for that ware restores its
 * customer payments into the session's CommonPayment. The calculator is then stored in the session
 * under "_initializer_" for later steps. The ware's transit excise choice is kept in the session
 * "choices" map, keyed by the ware index parameter.
 */
package com.torvaren.customs.activity.td.payments.activity;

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

public class WareChange implements Activity, PaymentConstants, PaymentInstance
{

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception
    {
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        String ind = param.getParameterValue("itemIndex");
        int index = 0;
        try
        {
            // If the index cannot be parsed, it stays 0. No ware is ever at position 0, because
            // counting starts at 1, so ware stays null.
            index = Integer.parseInt(ind);
        }catch(NumberFormatException e){}
        
        String wareInd = param.getParameterValue("wareIndex");
        Map<String, String> choices = (Map<String, String>) ctx.getSessionObject("choices");
        choices.put(wareInd, param.getParameterValue("transitExcise"));
        ctx.putSessionObject("choices", choices);
        
        CommonPayment pay = (CommonPayment) ctx.getSessionObject("_payments_");
        // Messages from an earlier calculation are cleared before this ware is recalculated.
        pay.getMessages().clear();
        
        Form decForm = pay.getDeclarationForm();
        Collection<Instance> col = (Collection<Instance>) Util.get(decForm.getInstance(), "wares");
        Instance ware = null;
        Iterator<Instance> it = col.iterator();
        // item index is 1-based
        int i =1;
        // Walks to the index-th element, so index 3 stops on the third ware. An index larger than
        // the collection also leaves ware null.
        while(it.hasNext())
        {
            Instance tmp = it.next();
            if(i == index)
            {
                ware = tmp;
                break;
            }
            i++;
        }
        pay.setPaymentTypeName(getPaymentInstanceName());
        CalculatePSM psm = new CalculatePSM(session, ctx.getTypeFactory(), ware, pay);
        psm.init(ctx, false); //проинициализировали
        
        pay.setCustomerPayments(psm.restore());
        pay.setWareIndex(index);
        pay.setWareSize(col.size());
        ctx.putSessionObject("_initializer_", psm); 
    }

    public String getPaymentInstanceName()
    {
        return "TDCustomPaymentsCalculation";
    }

}
