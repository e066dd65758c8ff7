/*
 * Finishes saving a ware's payments after the base Save has run. It walks the ware's "payments"
 * collection, drops entries that carry nothing to pay and stamps currency codes on the rest. It
 * then reorders the remaining payments with PaymentsComparable and numbers them through sortIndex,
 * starting at 1.
 */
package com.torvaren.customs.activity.kts.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.activity.Save;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.activity.dt.payments.activity.PaymentsComparable;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class KtsSave extends Save{
	private Context ctx = null;
	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, 
			HttpServletResponse response, Parameters param) throws Exception {
				super.process(ctx,mapping,request,response,param);
				this.ctx = ctx;
				CommonPayment common = (CommonPayment)ctx.getSessionObject("_payments_");
				CustomerPayments pay = common.getCustomerPayments();
				
				store(pay.getWare(),pay.getDuties());
				store(pay.getWare(),pay.getDuty());
				store(pay.getWare(),pay.getSpecial());
				store(pay.getWare(),pay.getSpecial2());
				store(pay.getWare(),pay.getExcise());
				store(pay.getWare(),pay.getTax());
				store(pay.getWare(),pay.getWarranty());
				Collection<Instance> col = (Collection)Util.get(pay.getWare(),"payments");
				Iterator<Instance> it = col.iterator();
				while(it.hasNext()){
					Instance in = it.next();
					// A payment is kept when it has a rate that is either non-zero or paired with
					// a beforeSum, or when its feature code is "УМ"; for example, rate 0.0 with
					// beforeSum 12.5 is kept, while rate 0.0 with no beforeSum and another feature
					// code is removed.
					if((Util.get(in,"rate")!=null && ((((Double)Util.get(in,"rate")).doubleValue()!=0)|| Util.get(in,"beforeSum")!=null)) || "УМ".equals(Util.get(in,"featureCode.code"))){
						String modeCode = (String)Util.get(in, "mode.code");
						Boolean isBelarus = (Util.get(pay.getWare(), "country.code")!=null)&&("112".equals(Util.get(pay.getWare(), "country.code")))?true:false;
						// mode 3800 outside Belarus is paid in currency 840, everything else in the default currency
						if(modeCode!=null && "3800".equals(modeCode) && !isBelarus){
							Util.set(in, "840", "PaymentCurrencyCode.code");
						}
						else{
							Util.set(in, CurrencyUtil.getDefaultCurrencyCode(pay.getDeclaration()), "PaymentCurrencyCode.code");
						}
						// The tax base currency is set only when basis is present and non-zero;
						// otherwise the field is left as it was.
						if(!MathUtil.isNullOrZero((Double)Util.get(in, "basis")))
							Util.set(in, CurrencyUtil.getDefaultCurrencyCode(pay.getDeclaration()), "TaxBaseCurrencyCode.code");
					}
					else{
						// Removing through the iterator keeps the walk valid, and only then is the
						// instance itself deleted.
						it.remove();
						in.delete();
					}
				}		
				sortPayments(pay.getWare());			
	}
	private void store(Instance ware,Payment p) {
		if(p==null){
			return;
		}
		List<Instance> list = p.getPayments();
		if(list==null){
			return;
		}
	}	
	/**
	 * Sorting works on a copy, numbers it 1, 2, 3 and so on, then sets that sorted list back as
	 * the ware's payments, so order and sortIndex agree.
	 */
	private void sortPayments(Instance ware){
		Collection<Instance> col = (Collection<Instance>)Util.get(ware,"payments");
		if(col==null) return;
		List<Instance> list = new ArrayList<Instance>();
		list.addAll(col);
		Collections.sort(list,new PaymentsComparable());
		Short ind = new Short((short)1);
		for(Instance in:list)
			Util.set(in, ind++, "sortIndex");
		Util.set(ware,list,"payments");
	}
	
}
