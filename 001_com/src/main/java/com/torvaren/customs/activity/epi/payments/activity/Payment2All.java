/*
 * Computes and saves default payments for every ware in the declaration in a single request. It
 * applies the request to the declaration form and picks the common duty sub whose id equals the
 * "duties" parameter. It then flattens the wares of all consignments. For each ware, it builds an
 * InitializerII, restores CustomerPayments, saves them through EpiSave.store with empty
 * Parameters, and records the ware's isSimple flag. The last initializer and the flag map are left
 * in the session.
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
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class Payment2All implements Activity, PaymentConstants, PaymentInstance {

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Session session = (Session) request.getSession().getAttribute("hibernate_session");

		CommonPayment pay = (CommonPayment) ctx.getSessionObject("_payments_");
		pay.getMessages().clear();
		Form decForm = pay.getDeclarationForm();
		decForm.update(param);
		// A missing or non-numeric "duties" value makes new Long throw in defineCommon, which ends
		// process before any ware is touched.
		String d = param.getParameterValue("duties");
		
		defineCommon(pay, d);
		Collection<Instance> wareConsignments = Util.getCollection(decForm.getInstance(), "wareConsignment");
		
		Collection<Instance> allWares = new ArrayList<Instance>();
		for (Instance wareConsignment : wareConsignments) {
			Collection<Instance> wares = Util.getCollection(wareConsignment, "wares");
			for (Instance ware : wares) {
				allWares.add(ware);
			}
		}
		Iterator<Instance> it = allWares.iterator();
		if (it.hasNext()) {
			it.next();
		}
		pay.setPaymentTypeName(getPaymentInstanceName());
		computeAllDefaultPayments(ctx, session, allWares, pay);
	}

	private void computeAllDefaultPayments(Context ctx, Session session, Collection<Instance> col, CommonPayment pay) throws UJSException {
		Instance ware = null;
		Iterator<Instance> it = col.iterator();
		Map<Integer, Boolean> simpleMap = new HashMap<Integer, Boolean>();
		InitializerII init = null;
		int index = 0;
		// Each ware's payments are saved before the loop moves on, because CommonPayment holds
		// only one CustomerPayments at a time.
		while (it.hasNext()) {
			ware = it.next();
			init = new InitializerII(session, ctx.getTypeFactory(), ware, pay);
			init.init();
			pay.setCustomerPayments(init.restore());
			pay.setWareIndex(index++);
			pay.setWareSize(col.size());
			
			EpiSave.store(pay.getCustomerPayments(), new Parameters());
			// The key is the index after its increment, so with three wares the keys are 1, 2 and
			// 3, while setWareIndex received 0, 1 and 2.
			simpleMap.put(index, pay.getCustomerPayments().isSimple());			
		}
		// Only the last ware's initializer stays in the session; with no wares, null is stored.
		ctx.putSessionObject("_initializer_", init);
		ctx.putSessionObject("simple_map", simpleMap);
	}

	public String getPaymentInstanceName() {
		return "EpiCustomPaymentsCalculation";
	}

	/**
	 * Walks the common subs and common features side by side, pairing them by position. On the
	 * first sub whose id equals d, it sets a copy of that sub, the paired feature (null when there
	 * are fewer features than subs) and the payment type found for the copy. If nothing matches,
	 * the common settings are left untouched.
	 */
	protected void defineCommon(CommonPayment pay, String d) {
		Long id = new Long(d);
		Collection<Instance> fes = pay.getCommonFeatures();
		Iterator<Instance> its = fes.iterator();				
		Collection<Instance> subs = pay.getCommonSubs();
		Iterator<Instance> it = subs.iterator();
		while (it.hasNext()) {
			Instance sub = it.next();
			Instance fe = null;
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
