/*
 * Wraps the base Update step for Kts payments: it clears the messages of the session
 * CommonPayment, lets Update run, then recomputes every payment's subtraction on that same object.
 */
package com.torvaren.customs.activity.kts.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentUtil;
import com.torvaren.customs.activity.dt.payments.activity.Update;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class KtsUpdate extends Update{
	private CommonPayment common;
	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, 
			HttpServletResponse response, Parameters param) throws Exception {
				common = (CommonPayment)ctx.getSessionObject("_payments_");
				common.getMessages().clear();
				super.process(ctx,mapping,request,response,param);
				PaymentUtil.computeSubstractions(common);
	}
	/**
	 * Определение имени экземпляра класса расчета платежей.
	 * @return имя экземпляра класса расчета платежей
	 */
	@Override
	public String getPaymentInstanceName() {
		// This returns the same constant as KtsPayment3, so both steps stamp one payment type
		// name.
		return KtsPaymentConstants.FCCP_PAYMENT_TYPE_NAME;
	}
}
