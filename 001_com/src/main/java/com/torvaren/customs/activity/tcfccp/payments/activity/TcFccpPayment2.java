/*
 * Runs the base Payment2 step, then fills in and checks the earlier sums of the computed payments.
 * After super.process, each of the seven payment groups of the customer payments goes to compute.
 * compute takes each payment's beforeSum from the ware's existing payments with the same mode
 * code, then sets its subtraction through ComputeSubstraction. Warnings go to the messages of the
 * session CommonPayment, which are cleared first. defineCommon replaces the common feature,
 * sub-nomenclature and payment type with instances built in memory.
 */
package com.torvaren.customs.activity.tcfccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.activity.Payment2;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;

public class TcFccpPayment2 
	extends Payment2
	implements TcFccpPaymentConstants {
	
	/**
	 * This is set at the start of process and read by defineCommon for its type factory; it has no
	 * other source.
	 */
	private Context currentContext = null;
	private CommonPayment common;
	
	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, 
								HttpServletResponse response, Parameters param)	throws Exception {
		currentContext = ctx;
					common = (CommonPayment)ctx.getSessionObject("_payments_");
					// A missing CommonPayment is tolerated: messages are not cleared, and the
					// groups are not walked after super.process.
					if(common!=null)
						common.getMessages().clear();
					super.process(ctx, mapping, request, response,param);
					if(common!=null){
						CustomerPayments pay = common.getCustomerPayments();
						if(pay!=null){
							Instance ware = pay.getWare();
							Collection<Instance> payments = (Collection)Util.get(ware,"payments");
							Payment p= pay.getDuties();
							List<Instance> list;
							if(p!=null){
								list = p.getPayments();
								compute(payments,list);
							}
							p = pay.getDuty();
							if(p!=null){
								list = p.getPayments();
								compute(payments,list);
							}
							p = pay.getExcise();
							if(p!=null){
								list = p.getPayments();
								compute(payments,list);
							}
							p = pay.getTax();
							if(p!=null){
								list = p.getPayments();
								compute(payments,list);
							}
							p = pay.getSpecial();
							if(p!=null){
								list = p.getPayments();
								compute(payments,list);
							}
							p = pay.getSpecial2();
							if(p!=null){
								list = p.getPayments();
								compute(payments,list);
							}
							p = pay.getWarranty();
							if(p!=null){
								list = p.getPayments();
								compute(payments,list);
							}
						}
					}
				}
	
	
	
	/**
	 * Определение параметров общего платежа.
	 * 
	 * @param pay Курируемый таможенный платеж
	 */
	@Override
	@SuppressWarnings("unchecked")
   protected void defineCommon(CommonPayment pay, String d){
		// Builds three classifier instances in memory, each the only item of its list and also the
		// selected value: feature "0" with factor 1, a sub-nomenclature of specific type 2 taken
		// from the declaration's duties currency and dutiesCost, and payment type 1 with payment
		// code "1010".
		TypeFactory fac = currentContext.getTypeFactory();
		Instance fe = fac.getType("Feature1Classifier").newInstance();
		Util.set(fe,"0","code");
		Util.set(fe,new Float(1),"factor");
		Util.set(fe,"ОСОБЕННОСТИ ИСЧИСЛЕНИЯ ТАМОЖЕННЫХ СБОРОВ ЗА ТАМОЖЕННОЕ ОФОРМЛЕНИЕ ОТСУТСТВУЮТ","longDesc");
		Util.set(fe,"1","section");
		List<Instance> list = new ArrayList<Instance>();
		list.add(fe);
		pay.setCommonFeatures(list);
		pay.setCommonFeature(fe);
		Instance sub = fac.getType("SubNomenclatureClassifier").newInstance();
		Util.set(sub,"","longDesc");
		Util.set(sub,new Short((short)2),"specificType");
		Instance dec = pay.getDeclarationForm().getInstance();
		Util.set(sub, Util.get(dec, "dutiesCurrency.code"),"currencyCode");
		Double dc = (Double)Util.get(dec,"dutiesCost");
		// A missing dutiesCost gives factor 0; otherwise the value is narrowed from double to
		// float.
		Util.set(sub, (dc==null)?new Float(0):new Float(dc.doubleValue()), "factor");
		list = new ArrayList<Instance>();
		list.add(sub);
		pay.setCommonSubs(list);
		pay.setCommonSubDuties(sub);
		Instance pt = fac.getType("PaymentsTypeClassifier").newInstance();
		Util.set(pt,"Размеры таможенных сборов за таможенное оформление товаров  и транспортных средств, перемещаемых через таможенную границу Республики Беларусь","longDesc");
		Util.set(pt,new Short((short)1),"paymentType");
		Util.set(pt,"1010","paymentCode");
		Util.set(pt,"0","feature");
		list = new ArrayList<Instance>();
		list.add(pt);
		pay.setCommonPaymentTypes(list);
		pay.setCommonPaymentType(pt);
	}
	
	/**
	 * Определение имени экземпляра класса расчета платежей.
	 * @return имя экземпляра класса расчета платежей
	 */
	@Override
	public String getPaymentInstanceName() {
		return "TcFccpPayment";
	}
	
	private void compute(Collection<Instance> payments,List<Instance> list){
		if(list==null||list.size()==0)
			return;
		Instance in;
		for(int i=0;i<list.size();i++){
			in = list.get(i);
			// Each payment gets its beforeSum before its subtraction. compute writes 0 into a
			// missing beforeSum, so swapping the two calls would make defineSum see a value and
			// skip the lookup.
			defineSum(payments,in);
			ComputeSubstraction.compute(in);
		}
			
	}
	private void defineSum(Collection<Instance> col,Instance newIn){
		String code = (String)Util.get(newIn,"mode.code");
		Double bsumNew = (Double)Util.get(newIn,"beforeSum");
		// A payment that already has a beforeSum keeps it and raises no message.
		if(bsumNew!=null)
			return;
		Iterator<Instance> it = col.iterator();
		Instance in;
		List<Double> list = new ArrayList<Double>();
		// Only existing payments with the same mode code and a non-null beforeSum count as
		// candidates.
		while(it.hasNext()){
			in = it.next();
			String c = (String)Util.get(in,"mode.code");
			if(code.equals(c)){
				Double bsumOld = (Double)Util.get(in,"beforeSum");
				if (bsumOld==null)
					continue;
				list.add(bsumOld);	
			}
		}
		Message m;
		// With zero candidates, beforeSum stays empty and a warning is added. Exactly one
		// candidate is copied, with an extra warning if it equals 0. Two or more, such as 5.0 and
		// 7.0 for one mode code, are left for manual entry with a warning.
		if(list.size()==0){
			m = new Message(MessageFormat.format("Для платежа с кодом {0} не задана предшествующая сумма платежа.",new String[]{code}),0);
			common.getMessages().add(m);
		}else if(list.size()==1){
			Util.set(newIn,list.get(0),"beforeSum");
			if(list.get(0).doubleValue()==0){
				m = new Message(MessageFormat.format("Для платежа с кодом {0} предшествующая сумма платежа = 0.",new String[]{code}),0);
				common.getMessages().add(m);
			}
		}else{
			m = new Message(MessageFormat.format("Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.",new String[]{code}),0);
			common.getMessages().add(m);
		}
	}
}
