/*
 * Prepares the calculation for one ware of an express-control declaration. It flattens the wares
 * of every individual waybill into one list in iteration order, picks the one at the requested
 * index, and hands it with the session's CommonPayment to an InitializerII. The restored customer
 * payments, the index and the total ware count are written back to the CommonPayment. The
 * initializer is kept in the session as "_initializer_", and "_payments_" must already be stored
 * before this runs.
 */
package com.torvaren.customs.activity.ec.payments.activity;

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

public class ECPayment3 implements Activity, PaymentConstants, PaymentInstance {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Session session = (Session)request.getSession().getAttribute("hibernate_session");
		String ind = param.getParameterValue("itemIndex");
		int index = 0;
		// A null or non-numeric itemIndex leaves index at 0, the first ware.
		try { index = Integer.parseInt(ind); }
		catch (NumberFormatException e) {
		}
		CommonPayment pay = (CommonPayment)ctx.getSessionObject("_payments_");
		// Messages from the previous calculation are dropped before a new one starts.
		pay.getMessages().clear();
		Form decForm = pay.getDeclarationForm();
        Instance decl = decForm.getInstance();
         
        // список всех товаров по декларации
        Collection<Instance> individualWaybill = Util.getCollection(decl, "individualWaybill"); // накладные          
		// Wares come from the waybills, not from the declaration's own "wares". Example: waybills
		// holding 2 and 3 wares give positions 0–4, and index 3 picks the second ware of the
		// second waybill.
		Collection<Instance> allWares = new ArrayList<Instance>();
		if (individualWaybill != null) {
	        for (Instance waybill : individualWaybill) {
	        	Collection<Instance> wares = Util.getCollection(waybill, "wares");
	        	if (wares != null) {
	        		for (Instance ware : wares) {
	        			allWares.add(ware);
	        		}
	        	}
	        	
	        }  
		}        
        Instance ware = null;
        Iterator<Instance> it = allWares.iterator();
        int i = 0;
        while (it.hasNext()) {
        	Instance tmp = it.next();
        	// An index past the end leaves ware null, and it is passed to the initializer that
        	// way.
        	if (i == index) {
        		ware = tmp;
        		break;
        	}
        	++i;
        }
        pay.setPaymentTypeName(getPaymentInstanceName());
		InitializerII init = new InitializerII(session, ctx.getTypeFactory(), ware, pay);
		// init() runs before restore(), and restore()'s result becomes the customer payments.
		init.init();
		pay.setCustomerPayments(init.restore());
		pay.setWareIndex(index);
		pay.setWareSize(allWares.size());
		ctx.putSessionObject("_initializer_", init);
	}
    
	/**
	 * The name stored on the CommonPayment through setPaymentTypeName.
	 */
	public String getPaymentInstanceName() {
    	return "ECCustomPaymentsCalculation";
    }

}
