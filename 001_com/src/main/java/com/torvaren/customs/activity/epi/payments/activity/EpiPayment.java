/*
 * Prepares payment data for an EPI declaration in the session. process gathers every ware of every
 * consignment and records each ware's existing payments under its wareIndex. It then selects and
 * renumbers wares through definePSMWares and stores both results as psmWares and paymentWares.
 * Next it loads the payment types with paymentType 1 for the request's global date and runs a
 * DutiesInitializer per type over all wares. Each non-null result and its feature go into a
 * CommonPayment kept as _payments_.
 */
package com.torvaren.customs.activity.epi.payments.activity;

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

/**
 * Initialization of payments for an EPI declaration.
 */
public class EpiPayment implements Activity, PaymentConstants {
	@SuppressWarnings("unchecked")
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        ctx.removeSessionObject("simple_map");
		
        Form decForm = (Form) ctx.getParent().getSessionObject("_form");
        Instance dec = decForm.getInstance();
        Collection<Instance> wareConsignments = Util.getCollection(dec, "wareConsignment");
        Collection<Instance> allWares = new ArrayList<Instance>();
		for (Instance wareConsignment : wareConsignments) {
			Collection<Instance> wares = Util.getCollection(wareConsignment, "wares");
			for (Instance ware : wares) {
				allWares.add(ware);
			}
		}
        
		// Keyed by each ware's wareIndex before definePSMWares renumbers the selected wares, so
		// for those wares the key and the new index can differ. A ware with no payments gets no
		// entry.
		Map<Short, Collection<Instance>> warePayments = new HashMap<Short, Collection<Instance>>();
		TypeFactory fac = ctx.getTypeFactory();
		for (Instance ware : allWares) {
			Collection<Instance> newPayments = new ArrayList<Instance>();
			Collection<Instance> payments = Util.getCollection(ware, "payments");
			Iterator<Instance> it = payments.iterator();
			while (it.hasNext()) {
                Instance newPayment = fac.getType("EpiCustomPaymentsCalculation").newInstance();
                newPayment = it.next();
				newPayments.add(newPayment);
			}
			if (newPayments != null && newPayments.size() > 0) {
				warePayments.put((Short) Util.get(ware, "wareIndex"), newPayments);
			}			
		}

		Collection<Instance> psmWares = definePSMWares(allWares);
		
		ctx.putSessionObject("psmWares", psmWares);
		ctx.putSessionObject("paymentWares", warePayments);
		
		Date  globalDate = Util.getGlobalDate(request);

        Session session = (Session) request.getSession().getAttribute("hibernate_session");

		fac = ctx.getTypeFactory();
        
        PredictableType type = (PredictableType) fac.getType("PaymentsTypeClassifier");
        type.setPageSize(-1);
        Instance in = type.newInstance();
        Util.set(in, new Short((short) 1), "paymentType");
        Util.set(in, globalDate, "onDate");
        Util.set(in, globalDate, "offDate");
        Collection<Instance> col = type.filterByExample("OnOff", in).getInstances();

        CommonPayment common = new CommonPayment(dec);
        common.setCommonPaymentTypes(col);
        DutiesInitializer di = null;
        // A new DutiesInitializer is built for each payment type over all wares. When init returns
        // null, that type adds neither a sub nor a feature.
        for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
        	Instance p = it.next();
        	di = new DutiesInitializer(session, fac, allWares, p);
        	Instance sub = di.init();
        	if (sub != null) {
	            common.addCommonSub(sub);
	            common.addCommonFeature(di.getFeature());
        	}
        }
        ctx.putSessionObject("_payments_", common);		
	}
	
	/**
	 * Selects wares whose nomenclature code starts with one of the listed prefixes or equals one
	 * of the listed codes; the empty first branch skips all others. sortIndex counts every ware,
	 * so a selected ware's new wareIndex is its 1-based position in the whole list. If only the
	 * second and fourth wares match, they get 2 and 4, written onto the wares themselves.
	 */
	private Collection<Instance> definePSMWares(Collection<Instance> wares) {
		Collection<Instance> psmWares = new ArrayList<Instance>();
		Short sortIndex = (short) 0;
		for (Instance ware : wares) {
			sortIndex = (short) (sortIndex + 1);
		if (	!Util.get(ware, "nomenclature.code").toString().startsWith("2204") &&
				!Util.get(ware, "nomenclature.code").toString().startsWith("2205") &&
				!Util.get(ware, "nomenclature.code").toString().startsWith("220600") &&
				!Util.get(ware, "nomenclature.code").toString().startsWith("2208") &&
				!Util.get(ware, "nomenclature.code").toString().startsWith("240220") &&
				!Util.get(ware, "nomenclature.code").toString().equals("2207100000") &&
				!Util.get(ware, "nomenclature.code").toString().equals("2208909100") &&
				!Util.get(ware, "nomenclature.code").toString().equals("2208909900") &&
				!Util.get(ware, "nomenclature.code").toString().equals("2207200000") &&
				!Util.get(ware, "nomenclature.code").toString().startsWith("2404") &&
				!Util.get(ware, "nomenclature.code").toString().equals("8543400000")) {
			} else {
	            Util.set(ware, sortIndex, "wareIndex");
				psmWares.add(ware);
			}
		}
		
		return psmWares;
	}
}
