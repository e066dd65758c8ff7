/*
 * Starts a payment calculation for the first ware of the declaration held by the session's
 * "_payments_" object. It updates the declaration form from the request, then picks the common
 * sub-duty whose id matches the "duties" parameter. It then builds an InitializerII for the first
 * ware, runs init then restore, and stores it in the session as "_initializer_". The ware index is
 * reset to 0 and the ware count recorded so that later steps can move between wares.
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

public class DTPayment2 implements Activity, PaymentConstants, PaymentInstance {

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		ctx.removeSessionObject("simple_map");

		Session session = (Session) request.getSession().getAttribute(
				"hibernate_session");
		CommonPayment pay = (CommonPayment) ctx
				.getSessionObject("_payments_");
		// Messages from an earlier step are dropped so that only messages produced from here on
		// remain.
		pay.getMessages().clear();
		Form decForm = pay.getDeclarationForm();
		decForm.update(param);
		String d = param.getParameterValue("duties");
		// A missing or non-numeric "duties" value makes new Long throw NumberFormatException,
		// which ends the step.
		defineCommon(pay, d);

		Collection<Instance> col = (Collection<Instance>) Util
				.get(decForm.getInstance(),
						"wares");
		Instance ware = null;
		Iterator<Instance> it = col.iterator();
		// Only the first ware is used; with no wares, ware stays null and is passed to
		// InitializerII as null.
		if (it.hasNext()) {
			ware = it.next();
		}
		pay.setPaymentTypeName(getPaymentInstanceName());
		InitializerII init = new InitializerII(session,
				ctx.getTypeFactory(), ware, pay);		
		init.init();
		// The result of restore is not kept here, whereas DTPayment3 stores it as the customer
		// payments.
		init.restore();
		pay.setWareIndex(0);
		pay.setWareSize(col.size());

		ctx.putSessionObject("_initializer_", init);
    }
    
	public String getPaymentInstanceName() {
		return "DTCustomPaymentsCalculation";
	}

	/**
	 * Walks the common subs and common features in step, pairing the n-th feature with the n-th
	 * sub. When a sub's id equals the parsed id, a copy of that sub becomes the common sub duties,
	 * together with its paired feature and the payment type found for the copy. If there are fewer
	 * features, the feature is null; if no id matches, nothing is set. Example: subs with ids [5,
	 * 7], features [A, B], d="7" gives feature B and a copy of sub 7.
	 */
	protected void defineCommon(CommonPayment pay, String d)
			{
		Long id = new Long(d);
		Collection<Instance> fes = pay.getCommonFeatures();
		Iterator<Instance> its = fes.iterator();
		Collection<Instance> subs = pay.getCommonSubs();
		Iterator<Instance> it = subs.iterator();
		while (it.hasNext()) {
			Instance sub = it.next();
			Instance fe = null;
			// The feature iterator advances before the id check so that it stays aligned with the
			// sub iterator.
			if (its.hasNext()) {
				fe = its.next();
			}
			if (!sub.id().equals(id)) {
				continue;
			}
			
			Instance s = Util.copy(sub, sub.getType().newInstance());
			pay.setCommonFeature(fe);
			pay.setCommonSubDuties(s);
			pay.setCommonPaymentType(pay.findPaymentType(s));
			break;
		}
	}
}
