/*
 * Wraps the declaration from the parent context's "_form" in a new CommonPayment and stores it in
 * this context's session as "_payments_", the key that ECPayment3 and ECDtEcPayment3 read.
 */
package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * Здесь происходит подготовка к отображению расчета таможен платежей на уровне декларации.
 * Реализация для "Экспресс Контроль".
 */
public class EcDtEcPayment implements Activity {

	 public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		 
		// The form sits one context level up here, while ComputeDtEc reads two levels up. Each run
		// replaces any earlier "_payments_" object.
		Form decForm = (Form) ctx.getParent().getSessionObject("_form");
	    Instance dec = decForm.getInstance();
		CommonPayment common = new CommonPayment(dec);
		ctx.putSessionObject("_payments_", common);

	}

}
