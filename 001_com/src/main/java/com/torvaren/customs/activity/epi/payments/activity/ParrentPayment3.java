/*
 * Opens the payment calculation for a single ware, chosen by its position across the whole
 * declaration. The wares of all consignments are flattened in order, and the one at "itemIndex" is
 * passed to a new InitializerII together with the request's Hibernate session. The restored
 * CustomerPayments, the index and the total ware count are stored in CommonPayment. The
 * initializer is kept in the session as "_initializer_", where EpiUpdate reads it later.
 */
package com.torvaren.customs.activity.epi.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class ParrentPayment3 implements Activity, PaymentConstants, PaymentInstance {

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		String ind = param.getParameterValue("itemIndex");
		int index = 0;
		// A missing or non-numeric itemIndex falls back to 0.
		try {
			index = Integer.parseInt(ind);
		} catch (NumberFormatException e) {
		}

		CommonPayment pay = (CommonPayment) ctx.getSessionObject("_payments_");
		pay.getMessages().clear();
		Form decForm = pay.getDeclarationForm();
		Collection<Instance> wareConsignments = Util.getCollection(decForm.getInstance(), "wareConsignment");
				
		Collection<Instance> allWares = new ArrayList<Instance>();
		for (Instance wareConsignment : wareConsignments) {
			Collection<Instance> wares = Util.getCollection(wareConsignment, "wares");
			for (Instance ware : wares) {
				allWares.add(ware);
			}
		}
		// Example: with three wares, index 2 selects the third. A negative index, or one at or
		// beyond the count, leaves ware null, and null is what InitializerII receives.
		Instance ware = null;
		Iterator<Instance> it = allWares.iterator();
		int i = 0;
		while (it.hasNext()) {
			Instance tmp = it.next();
			if (i == index) {
				ware = tmp;
				break;
			}
			i++;
		}
		pay.setPaymentTypeName(getPaymentInstanceName());
		InitializerII init = new InitializerII(session, ctx.getTypeFactory(), ware, pay);
		init.init();
		pay.setCustomerPayments(init.restore());
		pay.setWareIndex(index);
		pay.setWareSize(allWares.size());
		ctx.putSessionObject("_initializer_", init);
	}

	public String getPaymentInstanceName() {
		return "EpiCustomPaymentsCalculation";
	}

}
