/*
 * Applies a form submission to a customs payment session while keeping each entry's prior amount
 * across the inherited update. process first lets every payment form of the seven groups read the
 * request parameters. It then captures beforeSum from the first and, for two-form groups, second
 * entry of each group into fields, and only then runs the inherited update. compute writes the
 * captured amounts back by list position, sets each entry's subtraction from paymentSum and that
 * amount, and adds a warning for every entry still missing a prior amount or holding zero.
 */
package com.torvaren.customs.activity.tcfccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.activity.Update;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.text.MessageFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class TcFccpUpdate extends Update implements TcFccpPaymentConstants{

	/**
	 * Captured prior amounts, one per group and list position: index 0 for every group, and index
	 * 1 as well for duty, special, special2 and warranty. Each is assigned only when its group and
	 * position exist; otherwise it keeps its earlier value, which starts as null. A null captured
	 * value is written back as null.
	 */
	private Double beforeDuties=null;
	private Double beforeDuty1=null;
	private Double beforeDuty2=null;
	private Double beforeExcise=null;
	private Double beforeTax=null;
	private Double beforeSpecial1=null;
	private Double beforeSpecial2=null;
	private Double beforeSpecial1_2=null;
	private Double beforeSpecial2_2=null;
	private Double beforeWarranty1=null;
	private Double beforeWarranty2=null;

	private CommonPayment common;

	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		// Kept in a field so that addMessage can post warnings without being passed the session
		// object.
		common = (CommonPayment)ctx.getSessionObject("_payments_");
		if(common != null){

			// Cleared before anything else, so the messages shown afterwards come from this
			// submission only.
			common.getMessages().clear();
			CustomerPayments pay = common.getCustomerPayments();
			if(pay != null){

			// The form updates before the read, so the captured beforeSum is the value after the
			// request parameters were applied.
			Payment p = pay.getDuties();
			if(p != null){
				Form pf = p.getPaymentForm();
				if(pf != null)
					pf.update(param);

				List<Instance> list = p.getPayments();
				if(list != null && list.size()>0){
					Instance paym = list.get(0);
					beforeDuties = (Double)Util.get(paym,"beforeSum");
				}
			}

			p = pay.getDuty();
			if(p != null){
				Form pf = p.getPaymentForm();
				if(pf != null)
					pf.update(param);

				// Groups with a second entry also have a second form, index 1, updated the same
				// way before both entries are read.
				pf = p.getPaymentForm(1);
				if(pf != null)
					pf.update(param);

				List<Instance> list = p.getPayments();
				if(list != null && list.size()>0){
					Instance paym = list.get(0);
					beforeDuty1 = (Double)Util.get(paym,"beforeSum");
				}
				if(list != null && list.size()>1){
					Instance paym = list.get(1);
					beforeDuty2 = (Double)Util.get(paym,"beforeSum");
				}
			}

			p = pay.getExcise();
			if(p != null){
				Form pf = p.getPaymentForm();
				if(pf != null)
					pf.update(param);

				List<Instance> list = p.getPayments();
				if(list != null && list.size()>0){
					Instance paym = list.get(0);
					beforeExcise = (Double)Util.get(paym,"beforeSum");
				}
			}

			p = pay.getTax();
			if(p != null){
				Form pf = p.getPaymentForm();
				if(pf != null)
					pf.update(param);

				List<Instance> list = p.getPayments();
				if(list != null && list.size()>0){
					Instance paym = list.get(0);
					beforeTax = (Double)Util.get(paym,"beforeSum");
				}
			}

			p = pay.getSpecial();
			if(p != null){
				Form pf = p.getPaymentForm();
				if(pf != null)
					pf.update(param);

				pf = p.getPaymentForm(1);
				if(pf != null)
					pf.update(param);

				List<Instance> list = p.getPayments();
				if(list != null && list.size()>0){
					Instance paym = list.get(0);
					beforeSpecial1 = (Double)Util.get(paym,"beforeSum");
				}
				if(list != null && list.size()>1){
					Instance paym = list.get(1);
					beforeSpecial2 = (Double)Util.get(paym,"beforeSum");
				}
			}

			p = pay.getSpecial2();
			if(p != null){
				Form pf = p.getPaymentForm();
				if(pf != null)
					pf.update(param);

				pf = p.getPaymentForm(1);
				if(pf != null)
					pf.update(param);

				List<Instance> list = p.getPayments();
				if(list != null && list.size()>0){
					Instance paym = list.get(0);
					beforeSpecial1_2 = (Double)Util.get(paym,"beforeSum");
				}
				if(list != null && list.size()>1){
					Instance paym = list.get(1);
					beforeSpecial2_2 = (Double)Util.get(paym,"beforeSum");
				}
			}

			p = pay.getWarranty();
			if(p != null){
				Form pf = p.getPaymentForm();
				if(pf != null)
					pf.update(param);

				pf = p.getPaymentForm(1);
				if(pf != null)
					pf.update(param);

				List<Instance> list = p.getPayments();
				if(list != null && list.size()>0){
					Instance paym = list.get(0);
					beforeWarranty1 = (Double)Util.get(paym,"beforeSum");
				}
				if(list != null && list.size()>1){
					Instance paym = list.get(1);
					beforeWarranty2 = (Double)Util.get(paym,"beforeSum");
				}
			}
			}
		}
		// The inherited update runs even when no session object exists; compute then returns at
		// once on a null common or null customer payments.
		super.process(ctx, mapping, request, response, param);
		compute(common);
	}

	@Override
	public String getPaymentInstanceName(){
		return TCFCCP_PAYMENT_TYPE_NAME;
	}

	/**
	 * Pairs each captured field with the entry at the same position it was read from: index 0 for
	 * every group and index 1 for the two-entry groups. Example: if duty entry 1 had beforeSum
	 * 40.0 before the inherited update, it gets 40.0 again here, even if that update changed the
	 * list. Entries past index 1 are not written back but are still checked by addMessage.
	 */
	private void compute(CommonPayment common){
		if(common == null)
			return;

		CustomerPayments pay = common.getCustomerPayments();
		if(pay == null)
			return;

		Payment p = pay.getDuties();
		if(p != null){
			List<Instance> list = p.getPayments();
			if(list != null && list.size()>0){
				Instance paym = list.get(0);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeDuties,"beforeSum");
				// subtraction is taken from ComputeSubstraction.subtract on paymentSum and the
				// restored prior amount; TcFccpSave later turns a nonzero subtraction into a
				// calculation detail row.
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeDuties),"subtraction");
			}

			addMessage(list);
		}

		p = pay.getDuty();
		if(p != null){
			List<Instance> list = p.getPayments();
			if(list != null && list.size()>0){
				Instance paym = list.get(0);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeDuty1,"beforeSum");
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeDuty1),"subtraction");
			}
			if(list != null && list.size()>1){
				Instance paym = list.get(1);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeDuty2,"beforeSum");
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeDuty2),"subtraction");
			}

			addMessage(list);
		}

		p = pay.getExcise();
		if(p != null){
			List<Instance> list = p.getPayments();
			if(list != null && list.size()>0){
				Instance paym = list.get(0);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeExcise,"beforeSum");
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeExcise),"subtraction");
			}

			addMessage(list);
		}

		p = pay.getTax();
		if(p != null){
			List<Instance> list = p.getPayments();
			if(list != null && list.size()>0){
				Instance paym = list.get(0);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeTax,"beforeSum");
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeTax),"subtraction");
			}

			addMessage(list);
		}

		p = pay.getSpecial();
		if(p != null){
			List<Instance> list = p.getPayments();
			if(list != null && list.size()>0){
				Instance paym = list.get(0);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeSpecial1,"beforeSum");
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeSpecial1),"subtraction");
			}
			if(list != null && list.size()>1){
				Instance paym = list.get(1);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeSpecial2,"beforeSum");
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeSpecial2),"subtraction");
			}

			addMessage(list);
		}

		p = pay.getSpecial2();
		if(p != null){
			List<Instance> list = p.getPayments();
			if(list != null && list.size()>0){
				Instance paym = list.get(0);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeSpecial1_2,"beforeSum");
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeSpecial1_2),"subtraction");
			}
			if(list != null && list.size()>1){
				Instance paym = list.get(1);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeSpecial2_2,"beforeSum");
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeSpecial2_2),"subtraction");
			}

			addMessage(list);
		}

		p = pay.getWarranty();
		if(p != null){
			List<Instance> list = p.getPayments();
			if(list != null && list.size()>0){
				Instance paym = list.get(0);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeWarranty1,"beforeSum");
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeWarranty1),"subtraction");
			}
			if(list != null && list.size()>1){
				Instance paym = list.get(1);
				Double sum = (Double)Util.get(paym,"paymentSum");
				Util.set(paym,beforeWarranty2,"beforeSum");
				Util.set(paym,ComputeSubstraction.subtract(sum, beforeWarranty2),"subtraction");
			}

			addMessage(list);
		}
	}

	/**
	 * Checks every entry of the group, not only the first two. A null beforeSum adds the not-set
	 * warning and a zero beforeSum adds the equals-zero warning. Any other value adds nothing, and
	 * a null list adds nothing at all.
	 */
	private void addMessage(List<Instance> list){
		if(list == null)
			return;

		for(Instance in : list){
			Double beforeSum = (Double)Util.get(in,"beforeSum");
			String code = (String)Util.get(in,"mode.code");
			if(beforeSum == null){
				Message m = new Message(MessageFormat.format("Для платежа с кодом {0} не задана предшествующая сумма платежа.",code),0);
				common.getMessages().add(m);
			}else if(beforeSum == 0){
				Message m = new Message(MessageFormat.format("Для платежа с кодом {0} предшествующая сумма платежа = 0.",code),0);
				common.getMessages().add(m);
			}
		}
	}
}
