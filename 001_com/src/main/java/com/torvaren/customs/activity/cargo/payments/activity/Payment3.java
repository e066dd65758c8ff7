/*
 * Switches the payment work to the ware at the requested position. It reads "itemIndex", clears
 * earlier messages in the session CommonPayment, finds that ware among the declaration's wares,
 * and runs a fresh InitializerII for it. The restored result becomes the customer payments, the
 * index and ware count are recorded, and the initializer replaces "_initializer_".
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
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

/**
 * p ActivityIII for data preparing by select a commodity of goods
 */
public class Payment3 implements Activity, PaymentConstants, PaymentInstance {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvaren.ujs.engine.Activity#process(com.torvaren.ujs.engine.Context,
	 *      org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, com.torvaren.customs.util.Parameters)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void process(Context ctx, ActionMapping map, HttpServletRequest req,
			HttpServletResponse resp, Parameters p) throws Exception {
		// session
		Session session = (Session) req.getSession().getAttribute(
				"hibernate_session");
		// A missing or non-numeric index falls back to 0, the first ware.
		String ind = p.getParameterValue("itemIndex");
		int index = 0;
		try {
			index = Integer.parseInt(ind);
		} catch (NumberFormatException e) {
		}

		CommonPayment pay = (CommonPayment) ctx
				.getSessionObject("_payments_");

		pay.getMessages().clear();
		Form decForm = pay.getDeclarationForm();
		// ware
		Collection<Instance> col = (Collection<Instance>) Util.get(decForm
				.getInstance(), "wares");

		// Wares are counted in iteration order. A negative index, or one at or past the count,
		// leaves ware null, while the index is still recorded as given.
		Instance ware = null;
		int i = 0;
		for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
			Instance tmp = it.next();
			if (i == index) {
				ware = tmp;
				break;
			}
			i++;
		}

		pay.setPaymentTypeName(getPaymentInstanceName());
		InitializerII init = new InitializerII(session, ctx.getTypeFactory(),
				ware, pay);
		init.init();
		// restore must follow init. Its result is what Compute later reads through
		// getCustomerPayments.
		pay.setCustomerPayments(init.restore());
		pay.setWareIndex(index);
		pay.setWareSize(col.size());
		ctx.putSessionObject("_initializer_", init);
	}

	public String getPaymentInstanceName() {
		return "Payment";
	}

}
