/*
 * Keeps each payment's previous sum and declaration basis intact across the parent update step,
 * then records the difference from the current sum. process takes the shared CommonPayment from
 * the session and clears its messages. update applies the request parameters to every payment form
 * and copies each payment's beforeSum and dtBasis into this object's fields. After super.process,
 * compute writes those copies back, sets subtraction from paymentSum and beforeSum, and queues a
 * message for each payment whose beforeSum is missing or zero. The fields only carry data from
 * update to compute, so the two must run in that order around the parent call.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.activity.dt.payments.activity.Update;
import com.torvaren.customs.common.payments.ComputeSubstraction;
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

public class KdtUpdate extends Update{
	/**
	 * beforeSum snapshots for categories kept as one or two payments: Duties keeps only its first
	 * payment, and the 1 and 2 suffixes mean first and second position in the list. The _2 suffix
	 * belongs to the second special category.
	 */
	private Double beforeDuties = null;
	private Double beforeSpecial1 = null;
	private Double beforeSpecial2 = null;
	private Double beforeSpecial1_2 = null;
	private Double beforeSpecial2_2 = null;
	private Double beforeWarranty1 = null;
	private Double beforeWarranty2 = null;
	/**
	 * Per-position snapshots for the duty, excise and tax lists: entry i belongs to the payment at
	 * position i, and compute reads it back by the same position.
	 */
	private Double[] beforeDuty = null;
	private Double[] beforeExc = null;
	private Double[] beforeTax = null;
	
	/**
	 * dtBasis snapshots, laid out exactly like the before* fields above and filled and consumed at
	 * the same points.
	 */
	private Double dtBasisDuties = null;
	private Double dtBasisSpecial1 = null;
	private Double dtBasisSpecial2 = null;
	private Double dtBasisSpecial1_2 = null;
	private Double dtBasisSpecial2_2 = null;
	private Double dtBasisWarranty1 = null;
	private Double dtBasisWarranty2 = null;
	private Double[] dtBasisDuty = null;
	private Double[] dtBasisExc = null;
	private Double[] dtBasisTax = null;
	
	/**
	 * Session payment state kept so that addMessage can reach the message list without taking it
	 * as an argument.
	 */
	private CommonPayment common; 	
	
	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response, Parameters param)
			throws Exception {
		// Clearing first stops messages from an earlier request from piling up with those added in
		// this run.
		common = (CommonPayment) ctx.getSessionObject("_payments_");
		common.getMessages().clear();	
		// The snapshot must be taken before super.process and written back after it, which is why
		// update and compute bracket the parent call.
		update(common, param);
		super.process(ctx, mapping, request, response, param);
		compute(common);
	}
	
	@Override
	public String getPaymentInstanceName() {
		return "KDTCustomPaymentsCalculation";
	}
	
	/**
	 * Walks seven payment categories in a fixed order and pushes the request parameters into each
	 * category's form, and into its second form where one exists. It then records beforeSum and
	 * dtBasis. An absent category is skipped and leaves its fields as they were.
	 */
	private void update(CommonPayment common, Parameters param) {
		if(common != null){
			CustomerPayments pay = common.getCustomerPayments();
			if(pay != null){
				Payment p = pay.getDuties();
				if(p != null){
					Form pf = p.getPaymentForm();
					if(pf != null){
						// The form update runs before the reads below, so any change it makes to
						// beforeSum or dtBasis is part of the snapshot.
						pf.update(param);
					}
					List<Instance> list = p.getPayments();
					// Only the first duties payment is snapshotted; an empty list leaves
					// beforeDuties and dtBasisDuties unchanged.
					if(list != null && list.size()>0){
						Instance paym = list.get(0);						
						beforeDuties = (Double)Util.get(paym, "beforeSum");	
						dtBasisDuties = (Double)Util.get(paym, "dtBasis");	
					}
				}
				p = pay.getDuty();
				if(p != null){
					Form pf = p.getPaymentForm();
					if(pf != null){
						pf.update(param);
					}
					// getPaymentForm(1) is a second form on the same category; when present it is
					// applied too, before any value is read.
					pf = p.getPaymentForm(1);
					if(pf != null){
						pf.update(param);
					}
					List<Instance> list = p.getPayments();
					// The arrays are sized to the list so that compute can address payment i with
					// the same index. A list of three payments yields three-element arrays, with
					// null entries where a payment has no value.
					beforeDuty = new Double[list.size()];		
					dtBasisDuty = new Double[list.size()];
					int i = 0;
					for (Instance paym : list) {
						beforeDuty[i] = (Double)Util.get(paym, "beforeSum");
						dtBasisDuty[i] = (Double) Util.get(paym, "dtBasis");
						i++;
					}
				}
				p = pay.getExcise();
				if(p != null){
					Form pf = p.getPaymentForm();
					if(pf != null){
						pf.update(param);
					}
					List<Instance> list = p.getPayments();
					beforeExc = new Double[list.size()];
					dtBasisExc = new Double[list.size()];
					int i = 0;
					for (Instance paym : list) {
						beforeExc[i] = (Double)Util.get(paym, "beforeSum");
						dtBasisExc[i] = (Double) Util.get(paym, "dtBasis");
						i++;
					}
				}
				p = pay.getTax();
				if(p != null){
					Form pf = p.getPaymentForm();
					if(pf != null){
						pf.update(param);
					}
					List<Instance> list = p.getPayments();
					beforeTax = new Double[list.size()];		
					dtBasisTax = new Double[list.size()];
					int i = 0;
					for (Instance paym : list) {
						beforeTax[i] = (Double)Util.get(paym, "beforeSum");
						dtBasisTax[i] = (Double) Util.get(paym, "dtBasis");
						i++;
					}
				}
				p = pay.getSpecial();			
				if(p != null){
					Form pf = p.getPaymentForm();
					if(pf != null){
						pf.update(param);
					}
					pf = p.getPaymentForm(1);
					if(pf != null){
						pf.update(param);
					}
					List<Instance> list = p.getPayments();
					// At most the first two special payments are kept; a third or later one gets
					// no snapshot and is not touched by compute.
					if(list != null && list.size()>0){
						Instance paym = list.get(0);
						beforeSpecial1 = (Double)Util.get(paym, "beforeSum");	
						dtBasisSpecial1 = (Double) Util.get(paym, "dtBasis");
					}
					if(list != null && list.size()>1){
						Instance paym1 = list.get(1);
						beforeSpecial2 = (Double)Util.get(paym1, "beforeSum");					
						dtBasisSpecial2 = (Double) Util.get(paym1, "dtBasis");
					}
				}
				p = pay.getSpecial2();			
				if(p != null){
					Form pf = p.getPaymentForm();
					if(pf != null){
						pf.update(param);
					}
					pf = p.getPaymentForm(1);
					if(pf != null){
						pf.update(param);
					}
					// Same two-position rule as the first special category, stored in the _2
					// fields.
					List<Instance> list = p.getPayments();
					if(list != null && list.size()>0){
						Instance paym = list.get(0);
						beforeSpecial1_2 = (Double)Util.get(paym, "beforeSum");	
						dtBasisSpecial1_2 = (Double) Util.get(paym, "dtBasis");
					}
					if(list != null && list.size()>1){
						Instance paym1 = list.get(1);
						beforeSpecial2_2 = (Double)Util.get(paym1, "beforeSum");	
						dtBasisSpecial2_2 = (Double) Util.get(paym1, "dtBasis");
					}
				}
				p = pay.getWarranty();		
				if(p != null){
					Form pf = p.getPaymentForm();
					if(pf != null){
						pf.update(param);
					}
					pf = p.getPaymentForm(1);
					if(pf != null){
						pf.update(param);
					}
					// Warranty follows the same two-position rule.
					List<Instance> list = p.getPayments();
					if(list != null && list.size()>0){
						Instance paym = list.get(0);
						beforeWarranty1 = (Double)Util.get(paym, "beforeSum");	
						dtBasisWarranty1 = (Double) Util.get(paym, "dtBasis");
					}
					if(list != null && list.size()>1){
						Instance paym1 = list.get(1);
						beforeWarranty2 = (Double)Util.get(paym1, "beforeSum");
						dtBasisWarranty2 = (Double) Util.get(paym1, "dtBasis");
					}
				}
			}
		}		
	}	
	
	/**
	 * For each category present, puts the snapshotted beforeSum and dtBasis back on the payments
	 * at the same positions. It stores ComputeSubstraction.subtract(paymentSum, beforeSum) as
	 * subtraction and then checks the category's whole list with addMessage.
	 */
	private void compute(CommonPayment common) {
		if(common != null){
			CustomerPayments pay = common.getCustomerPayments();
			if(pay != null){
				Payment p = pay.getDuties();
				if(p != null){
					List<Instance> list = p.getPayments();
					if(list != null && list.size()>0){
						Instance paym = list.get(0);
						Double sum = (Double)Util.get(paym, "paymentSum");
						Util.set(paym, beforeDuties, "beforeSum");
						Util.set(paym, dtBasisDuties, "dtBasis");
						// Either argument may be null, for example when no snapshot was taken; how
						// that is treated is left to ComputeSubstraction.
						Util.set(paym, ComputeSubstraction.subtract(sum, beforeDuties), "subtraction");
					}
					// The whole list is checked, so payments beyond those restored here are
					// reported too if their beforeSum is null or zero.
					addMessage(list);
				}
				p = pay.getDuty();
				if(p != null){
					List<Instance> list = p.getPayments();
					int i = 0;
					for (Instance paym : list) {
						Double sum = (Double)Util.get(paym, "paymentSum");						
						// If this category was absent during update, the array is null and every
						// payment is given null for beforeSum and dtBasis, which addMessage then
						// reports as missing.
						Util.set(paym, beforeDuty!=null?beforeDuty[i]:null, "beforeSum");						
						Util.set(paym, dtBasisDuty!=null?dtBasisDuty[i]:null, "dtBasis");						
						Util.set(paym, ComputeSubstraction.subtract(sum, beforeDuty!=null?beforeDuty[i]:null), "subtraction");
						i++;
					}
					addMessage(list);
				}
				p = pay.getExcise();
				if(p != null){
					List<Instance> list = p.getPayments();
					int i = 0;
					for (Instance paym : list) {
						Double sum = (Double)Util.get(paym, "paymentSum");						
						Util.set(paym, beforeExc!=null?beforeExc[i]:null, "beforeSum");
						Util.set(paym, dtBasisExc!=null?dtBasisExc[i]:null, "dtBasis");	
						Util.set(paym, ComputeSubstraction.subtract(sum, beforeExc!=null?beforeExc[i]:null), "subtraction");
						i++;	
					}
					addMessage(list);
				}
				p = pay.getTax();
				if(p != null){
					List<Instance> list = p.getPayments();
					int i = 0;
					for (Instance paym : list) {
						Double sum = (Double)Util.get(paym, "paymentSum");						
						Util.set(paym, beforeTax!=null?beforeTax[i]:null, "beforeSum");
						Util.set(paym, dtBasisTax!=null?dtBasisTax[i]:null, "dtBasis");	
						Util.set(paym, ComputeSubstraction.subtract(sum, beforeTax!=null?beforeTax[i]:null), "subtraction");
						i++;	
					}
					addMessage(list);
				}
				p = pay.getSpecial();
				if(p != null){
					List<Instance> list = p.getPayments();
					if(list != null && list.size()>0){
						Instance paym = list.get(0);
						Double sum = (Double)Util.get(paym, "paymentSum");
						Util.set(paym, beforeSpecial1, "beforeSum");
						Util.set(paym, dtBasisSpecial1, "dtBasis");
						Util.set(paym, ComputeSubstraction.subtract(sum, beforeSpecial1), "subtraction");
					}
					if(list != null && list.size()>1){
						Instance paym = list.get(1);
						Double sum = (Double)Util.get(paym, "paymentSum");
						Util.set(paym, beforeSpecial2, "beforeSum");
						Util.set(paym, dtBasisSpecial2, "dtBasis");
						Util.set(paym, ComputeSubstraction.subtract(sum, beforeSpecial2), "subtraction");
					}
					addMessage(list);
				}
				p = pay.getSpecial2();
				if(p != null){
					List<Instance> list = p.getPayments();
					if(list != null && list.size()>0){
						Instance paym = list.get(0);
						Double sum = (Double)Util.get(paym, "paymentSum");
						Util.set(paym, beforeSpecial1_2, "beforeSum");
						Util.set(paym, dtBasisSpecial1_2, "dtBasis");
						Util.set(paym, ComputeSubstraction.subtract(sum, beforeSpecial1_2), "subtraction");
					}
					if(list != null && list.size()>1){
						Instance paym1 = list.get(1);
						Double sum = (Double)Util.get(paym1, "paymentSum");
						Util.set(paym1, beforeSpecial2_2, "beforeSum");
						Util.set(paym1, dtBasisSpecial2_2, "dtBasis");
						Util.set(paym1, ComputeSubstraction.subtract(sum, beforeSpecial2_2), "subtraction");
					}
					addMessage(list);
				}
				p = pay.getWarranty();
				if(p != null){
					List<Instance> list = p.getPayments();
					if(list != null && list.size()>0){
						Instance paym = list.get(0);
						Double sum = (Double)Util.get(paym, "paymentSum");
						Util.set(paym, beforeWarranty1, "beforeSum");
						Util.set(paym, dtBasisWarranty1, "dtBasis");
						Util.set(paym, ComputeSubstraction.subtract(sum, beforeWarranty1), "subtraction");
					}
					if(list != null && list.size()>1){
						Instance paym = list.get(1);
						Double sum = (Double)Util.get(paym, "paymentSum");
						Util.set(paym, beforeWarranty2, "beforeSum");
						Util.set(paym, dtBasisWarranty2, "dtBasis");
						Util.set(paym, ComputeSubstraction.subtract(sum, beforeWarranty2), "subtraction");
					}
					addMessage(list);
				}
				
			}
		}
	}
	
	/**
	 * Adds one message per payment whose beforeSum is null or equal to zero, quoting its mode
	 * code; MessageFormat renders a null code as the text null.
	 */
	private void addMessage(List<Instance> list) {
		if(list != null){
			for (Instance in : list) {
				Double beforeSum = (Double) Util.get(in, "beforeSum");
				String code = (String) Util.get(in, "mode.code");
				if(beforeSum == null){
					Message m = new Message(MessageFormat.format("Для платежа с кодом {0} не задана предшествующая сумма платежа.",code), 0);
					common.getMessages().add(m);
				} else if(beforeSum == 0){
					Message m = new Message(MessageFormat.format("Для платежа с кодом {0} предшествующая сумма платежа = 0.",code), 0);
					common.getMessages().add(m);
				}
			}
		}
	}
	

}
