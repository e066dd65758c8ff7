/*
 * Moves the payment calculation to the ware at the position given by "itemIndex". It picks that
 * ware from the declaration form's wares and builds and runs an InitializerII for it. It then
 * stores the restored customer payments, the index and the ware count on the shared "_payments_"
 * object, and replaces "_initializer_" in the session. Unlike DTPayment2, it does not update the
 * form or choose common duties, so "_payments_" must already be prepared.
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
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
import org.hibernate.Session;

public class DTPayment3 implements Activity, PaymentConstants, PaymentInstance {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		String ind = param.getParameterValue("itemIndex");

		// A missing or non-numeric itemIndex falls back to 0, the first ware.
		int index = 0;
		try {
			index = Integer.parseInt(ind);
		} catch (NumberFormatException e) {

		}
		
		CommonPayment pay = (CommonPayment) ctx.getSessionObject("_payments_");
		pay.getMessages().clear();
		Form decForm = pay.getDeclarationForm();
		Collection<Instance> col = (Collection<Instance>) Util.get(decForm.getInstance(), "wares");
		Instance ware = null;
		Iterator<Instance> it = col.iterator();
		int i = 0;
		// An index that is negative or past the end leaves ware null, yet wareIndex is still set
		// to it. Example: 3 wares and itemIndex=5 give a null ware, wareIndex 5 and wareSize 3.
		while (it.hasNext()) {
			Instance tmp = it.next();
			if (i == index) {
				ware = tmp;
				break;
			}
			i++;
		}
		
		pay.setPaymentTypeName(getPaymentInstanceName());
		InitializerII init = new InitializerII(session,
				ctx.getTypeFactory(), ware, pay);
		init.init();
		// Unlike DTPayment2, the restored payments are kept as the customer payments.
		pay.setCustomerPayments(init.restore());
		pay.setWareIndex(index);
		pay.setWareSize(col.size());
		ctx.putSessionObject("_initializer_", init);
	}

	public String getPaymentInstanceName() {
		return "DTCustomPaymentsCalculation";
	}
}
