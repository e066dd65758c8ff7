/*
 * Recomputes a customs payment session after the inherited step, filling in each payment entry's
 * prior amount from the ware's stored payments. process takes the CommonPayment kept in the
 * session under "_payments_", clears its messages, and walks the seven payment groups in order:
 * duties, duty, excise, tax, special, special2, warranty. For every entry in a group, defineSum
 * first resolves beforeSum, and then ComputeSubstraction.compute runs on that entry. The common
 * field is shared so that defineSum can add warnings to the session's message list.
 */
package com.torvaren.customs.activity.tcfccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.activity.Payment3;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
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

public class TcFccpPayment3 extends Payment3 implements TcFccpPaymentConstants{

	/**
	 * Assigned by process before any compute call; defineSum posts its messages through it.
	 */
	private CommonPayment common;

	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		// The inherited step runs first, so the payment lists read below are the ones present
		// after it returns.
		super.process(ctx, mapping, request, response, param);

		common = (CommonPayment)ctx.getSessionObject("_payments_");
		if(common != null){
			// Cleared so that only this run's warnings remain; each missing, zero or ambiguous
			// prior amount below adds one.
			common.getMessages().clear();

			CustomerPayments pay = common.getCustomerPayments();
			if(pay == null)
				return;

			Instance ware = pay.getWare();
			@SuppressWarnings({ "unchecked" })
			Collection<Instance> payments = (Collection<Instance>)Util.get(ware,"payments");

			Payment p = pay.getDuties();
			if(p != null){
				List<Instance> list = p.getPayments();
				compute(payments,list);
			}

			p = pay.getDuty();
			if(p != null){
				List<Instance> list = p.getPayments();
				compute(payments,list);
			}

			p = pay.getExcise();
			if(p != null){
				List<Instance> list = p.getPayments();
				compute(payments,list);
			}

			p = pay.getTax();
			if(p != null){
				List<Instance> list = p.getPayments();
				compute(payments,list);
			}

			p = pay.getSpecial();
			if(p != null){
				List<Instance> list = p.getPayments();
				compute(payments,list);
			}

			p = pay.getSpecial2();
			if(p != null){
				List<Instance> list = p.getPayments();
				compute(payments,list);
			}

			p = pay.getWarranty();
			if(p != null){
				List<Instance> list = p.getPayments();
				compute(payments,list);
			}

		}
	}


	@Override
	public String getPaymentInstanceName(){
		return TCFCCP_PAYMENT_TYPE_NAME;
	}

	/**
	 * Null or empty groups are skipped. Otherwise each entry has its beforeSum resolved before
	 * ComputeSubstraction.compute sees it, so that call works with the filled value.
	 */
	private void compute(Collection<Instance> payments, List<Instance> list){
		if(list == null || list.size() == 0)
			return;

		for(int i=0;i<list.size();i++){
			Instance in = list.get(i);
			defineSum(payments,in);
			ComputeSubstraction.compute(in);
		}
	}

	/**
	 * An entry that already carries a beforeSum is left unchanged. Otherwise it takes the
	 * beforeSum only if exactly one ware payment with the same mode code has one set. With no
	 * match or several matches it stays unset and a message asks for the value.
	 */
	@SuppressWarnings("unchecked")
	private void defineSum(Collection<Instance> col, Instance newIn){
		// Example: ware payments A=100.0, B=50.0 and A with no beforeSum give a new A entry the
		// list [100.0], so its beforeSum becomes 100.0. Two A rows that both have values would
		// instead give the manual-entry message. A ware payment with a null code never matches.
		String code = (String)Util.get(newIn,"mode.code");
		Double bsumNew = (Double)Util.get(newIn,"beforeSum");
		if(bsumNew != null)
			return;

		List<Double> list = new ArrayList<Double>();

		for(Instance in : col){
			String c = (String)Util.get(in,"mode.code");
			if(code.equals(c)){
				Double bsumOld = (Double)Util.get(in,"beforeSum");
				if(bsumNew == null && bsumOld != null)
					list.add(bsumOld);
			}
		}

		if(list.size() == 0){
			Message m = new Message(MessageFormat.format("Для платежа с кодом {0} не задана предшествующая сумма платежа.",code),0);
			common.getMessages().add(m);
		} else if(list.size() == 1){
			Util.set(newIn,list.get(0),"beforeSum");
			if(list.get(0)==0){
				Message m = new Message(MessageFormat.format("Для платежа с кодом {0} предшествующая сумма платежа = 0.",code),0);
				common.getMessages().add(m);
			}
		}else{
			Message m = new Message(MessageFormat.format("Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.",code),0);
			common.getMessages().add(m);
		}
	}
}
