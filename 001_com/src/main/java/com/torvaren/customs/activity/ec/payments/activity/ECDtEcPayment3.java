/*
 * Switches the ware shown in an existing payment calculation. It reads "itemIndex", walks the
 * declaration's "wares" collection to that zero-based position, and sets that ware and its index
 * on the CommonPayment stored as "_payments_" in this context's session.
 */
package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class ECDtEcPayment3 implements Activity {
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		// A missing or non-numeric itemIndex makes parseInt throw, whereas ECPayment3 falls back
		// to 0.
		int index = Integer.parseInt(param.getParameterValue("itemIndex"));

		CommonPayment pay = (CommonPayment)ctx.getSessionObject("_payments_");
		Form decForm = pay.getDeclarationForm();
        Instance declaration = decForm.getInstance();
         
        Collection<Instance> wares = Util.getCollection(declaration, "wares");
        Iterator<Instance> iterator = wares.iterator();
        int i = 0;
        while (iterator.hasNext()) {
        	Instance ware = iterator.next();
        	// The post-increment compares before counting, so index 0 selects the first ware. An
        	// index past the end leaves the payment state unchanged.
        	if (index == i++) {
        		pay.getCustomerPayments().setWare(ware);
        		pay.setWareIndex(index);
        		break;
        	}
        }
	}
}
