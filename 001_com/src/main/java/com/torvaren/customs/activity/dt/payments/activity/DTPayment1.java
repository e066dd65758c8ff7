/*
 * Prepares the session state that later payment activities read, starting from the declaration in
 * the parent "_form". It stores "paymentWares", a map from ware index to that ware's payments, and
 * "psmWares", the wares picked by nomenclature code. It then loads the payment types found for the
 * global date and runs a DutiesInitializer for each. Last, it stores a CommonPayment holding the
 * types, subs and features under "_payments_", the key the Compute activities read from their
 * parent context.
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.initializer.DutiesInitializer;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class DTPayment1 implements Activity, PaymentConstants {

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		ctx.removeSessionObject("simple_map");
		Form decForm = (Form) ctx.getParent().getSessionObject(
				"_form");

		Instance dec = decForm.getInstance();

		
		// Filling payment collection for common payment calculation.
		Collection<Instance> wares = Util.getCollection(dec, "wares");
		Map<Short, Collection<Instance>> warePayments = new HashMap<Short, Collection<Instance>>();
		TypeFactory fac = ctx.getTypeFactory();
		for (Instance ware : wares) {
			// Each list holds the ware's own payment instances, not copies, so a change made
			// through "paymentWares" shows on the ware.
			Collection<Instance> newPayments = new ArrayList<Instance>();
			Collection<Instance> payments = Util.getCollection(ware, "payments");
			Iterator<Instance> it = payments.iterator();
			while(it.hasNext()) {
				Instance newPayment = fac.getType("TDCustomPaymentsCalculation").newInstance();
				newPayment = it.next();
				newPayments.add(newPayment);
			}
			if (newPayments != null && newPayments.size()>0) {
				// Wares without payments get no entry, and a repeated wareIndex replaces the
				// earlier ware's list.
				warePayments.put( (Short) Util.get(ware, "wareIndex"), newPayments);
			}
		}
		
		Collection<Instance> psmWares = definePSMWares(wares);
		
		ctx.putSessionObject("psmWares", psmWares);
		
		ctx.putSessionObject("paymentWares", warePayments);
		
		Date globalDate = Util.getGlobalDate(request);
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		
		PredictableType type = (PredictableType) fac.getType("PaymentsTypeClassifier");
		
		type.setPageSize(-1);
		Instance in = type.newInstance();
		
		// The example carries paymentType 1 and the global date as both onDate and offDate, and
		// filterByExample applies it under the name "OnOff".
		Util.set(in, new Short((short)1), "paymentType");
		Util.set(in, globalDate, "onDate");
		Util.set(in, globalDate, "offDate");
		
		Collection<Instance> col = type.filterByExample("OnOff", in).getInstances();
		
		CommonPayment common = new CommonPayment(dec);
		common.setCommonPaymentTypes(col);
		DutiesInitializer di = null;
		Iterator<Instance> it = col.iterator();
		while(it.hasNext()) {
			Instance p = it.next();
			// A new initializer is made for each payment type. Only when init returns a sub are
			// that sub and the initializer's feature added, so a type with no sub adds neither.
			di = new DutiesInitializer(session,fac,dec,p);
			Instance sub = di.init();
			if (sub != null) {
				common.addCommonSub(sub);
				common.addCommonFeature(di.getFeature());
			}
		}
		ctx.putSessionObject("_payments_", common);
	}

	/**
	 * Picks a ware when its nomenclature code starts with one of the listed prefixes or equals one
	 * of the listed full codes. For example, 2204210000 matches the 2204 prefix and 2206001000
	 * matches 220600, while 2206100000 matches neither. Every ware needs a nomenclature code,
	 * since a null one fails on toString.
	 */
	private Collection<Instance> definePSMWares(Collection<Instance> wares) {
		Collection<Instance> psmWares = new ArrayList<Instance>();
		for (Instance ware : wares) {
			if (Util.get(ware, "nomenclature.code").toString().startsWith("2204") ||
					Util.get(ware, "nomenclature.code").toString().startsWith("2205") ||
					Util.get(ware, "nomenclature.code").toString().startsWith("220600") ||
					Util.get(ware, "nomenclature.code").toString().startsWith("2208") ||
					Util.get(ware, "nomenclature.code").toString().startsWith("240220") ||
					Util.get(ware, "nomenclature.code").toString().equals("2207100000") ||
					Util.get(ware, "nomenclature.code").toString().equals("2208909100") ||
					Util.get(ware, "nomenclature.code").toString().equals("2208909900") ||
					Util.get(ware, "nomenclature.code").toString().equals("2207200000") ||
					Util.get(ware, "nomenclature.code").toString().startsWith("2404") ||
					Util.get(ware, "nomenclature.code").toString().equals("8543400000")) {
					psmWares.add(ware);
			}
		}
		return psmWares;
	}
}
