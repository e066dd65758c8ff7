/*
 * Runs the base Payment3 processing, then fills the beforeSum and dtBasis of each new payment from
 * the ware's stored payments and recomputes it with ComputeSubstraction. It works on the
 * CommonPayment held in the session under "_payments_". Warnings about missing, zero or ambiguous
 * earlier sums are added to that object's messages. getPaymentInstanceName is overridden to return
 * the FCCP payment type name.
 */
package com.torvaren.customs.activity.fccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.activity.Payment3;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.common.payments.ComputeSubstraction;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class FccpPayment3 extends Payment3 implements FccpPaymentConstants {
	
	/**
	 * Set from the session after the base processing; defineSum adds its messages here, so it is
	 * non-null whenever defineSum runs.
	 */
	private CommonPayment common;

	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		// The base processing runs first, so the session payment object is read only after
		// Payment3 has finished.
		super.process(ctx, mapping, request, response, param);
		common = (CommonPayment)ctx.getSessionObject("_payments_");
		if (common != null) {
			// Messages are cleared before the groups are processed, so only warnings from this
			// pass remain.
			common.getMessages().clear();
			CustomerPayments pay = common.getCustomerPayments();
			if (pay != null) {
				Instance ware = pay.getWare();
				Collection<Instance> payments = (Collection<Instance>)Util.get(ware, "payments");
				// Each of the seven payment groups is handled the same way against the ware's
				// stored payments; a group that is null is skipped.
				Payment p = pay.getDuties();
				if (p != null) {
					List<Instance> list = p.getPayments();
					compute(payments, list);
				}
				p = pay.getDuty();
				if (p != null) {
					List<Instance> list = p.getPayments();
					compute(payments, list);
				}
				p = pay.getExcise();
				if (p != null) {
					List<Instance> list = p.getPayments();
					compute(payments, list);
				}
				p = pay.getTax();
				if (p != null) {
					List<Instance> list = p.getPayments();
					compute(payments, list);
				}
				p = pay.getSpecial();
				if (p != null) {
					List<Instance> list = p.getPayments();
					compute(payments, list);
				}
				p = pay.getSpecial2();
				if (p != null) {
					List<Instance> list = p.getPayments();
					compute(payments, list);
				}
				p = pay.getWarranty();
				if (p != null) {
					List<Instance> list = p.getPayments();
					compute(payments, list);
				}
			}
		}
	}

	@Override
	public String getPaymentInstanceName() {
		return FCCP_PAYMENT_TYPE_NAME;
	}
	
	/**
	 * For each new payment in order, beforeSum and dtBasis are filled first, then
	 * ComputeSubstraction computes that payment; a single-payment list skips the specificType
	 * match.
	 */
	private void compute(Collection<Instance> payments, List<Instance> list) {
		if (list != null && list.size() != 0) {
			for (int i = 0; i < list.size(); i++) {
				Instance in = list.get(i);
				defineSum(payments, in, list.size());
				ComputeSubstraction.compute(in);
			}
		}
	}

	/**
	 * определяем дату начала для платежа на основании существующих ранее в collection для тех же 
	 * mode и feature вычисляем сумму предшествующего платежа, если сумма задана, то не вычисляем ничего
	 * @param col коллекция платежей ware
	 * @param newIn новый платеж, у которого нет даты начала, но надо ее найти
	 */
	private void defineSum(Collection<Instance> col, Instance newIn, int newPaymentsListSize){
		// The new payment must have a mode code, because code.equals is called on it for every
		// stored payment.
		String code = (String)Util.get(newIn, "mode.code");
		String sp = (String)Util.get(newIn, "featureCode.code");
		Short spec = (Short)Util.get(newIn, "specificType");
		Double bsumNew = (Double)Util.get(newIn, "beforeSum");
		if(bsumNew != null) return;
		List<Double> list = new ArrayList<Double>();
		for(Instance in: col){
			String c = (String)Util.get(in, "mode.code");
			String sp1 = (String)Util.get(in, "featureCode.code");
			Short spec1 = (Short)Util.get(in, "specificType");
			// A stored payment matches when mode code and a non-null feature code are equal, and
			// the specificType values are equal, either one is null, or the new list holds one
			// payment; dtBasis is copied from each match, so the last one wins.
			if(code.equals(c) && sp != null && sp.equals(sp1) &&
					(newPaymentsListSize == 1 || spec1 == null || spec == null || spec.equals(spec1))){
				Util.set(newIn, Util.get(in, "dtBasis"), "dtBasis");
				Double bsumOld = (Double)Util.get(in, "beforeSum");
				// Only non-null earlier sums are collected, so matches with null and 150.0 give
				// [150.0].
				if(bsumNew == null && bsumOld != null) list.add(bsumOld);
			}
		}
		
		// No collected sum gives a "not set" message; exactly one is copied into beforeSum, e.g.
		// 150.0, with a warning if it is 0; two or more give a message asking for the sum to be
		// entered by hand and recomputed.
		if(list.size() == 0){
			Message m = new Message(MessageFormat.format(
					"Для платежа с кодом {0} не задана предшествующая сумма платежа.", 
					new Object[]{code}), 0);
				common.getMessages().add(m);
		}else if(list.size() == 1){
			Util.set(newIn, list.get(0), "beforeSum");
			if(list.get(0).doubleValue() == 0){
				Message m = new Message(MessageFormat.format(
						"Для платежа с кодом {0} предшествующая сумма платежа = 0.", new Object[]{code}), 0);
				common.getMessages().add(m);
			}
		}else{
			Message m = new Message(MessageFormat.format(
					"Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.", 
					new Object[]{code}), 0);
			common.getMessages().add(m);
		}
	}
}
