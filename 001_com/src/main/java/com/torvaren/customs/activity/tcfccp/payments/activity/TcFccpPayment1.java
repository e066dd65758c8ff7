/*
 * Opens a payment calculation for the declaration form of the parent context without calling the
 * base Payment1 step. It loads the payment types of kind 1 that are valid on the request's global
 * date and wraps the declaration in a new CommonPayment carrying them. It sets or clears the
 * session flag "NOT_CONTINUE" according to the wares' nomenclature codes. The CommonPayment is
 * stored under "_payments_", where the later payment steps read it.
 */
package com.torvaren.customs.activity.tcfccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.activity.Payment1;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class TcFccpPayment1 extends Payment1{

	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, 
										HttpServletResponse response, Parameters param)	throws Exception {
			Date globalDate = Util.getGlobalDate(request);
			Session session = (Session) request.getSession().getAttribute("hibernate_session");
			TypeFactory fac = ctx.getTypeFactory();
			PredictableType type = (PredictableType)fac.getType("PaymentsTypeClassifier");
			type.setPageSize(-1);
			Instance in = type.newInstance();
			Util.set(in,new Short((short)1),"paymentType");
			Util.set(in,globalDate,"onDate");
			Util.set(in,globalDate,"offDate");
			Collection<Instance> col = type.filterByExample("OnOff",in).getInstances();
			Form decForm = (Form)ctx.getParent().getSessionObject("_form");
			Instance dec = decForm.getInstance();
			Date date = (Date)Util.get(dec,"declarationDate");
			if(date==null)
				date = Util.getCurrentDate();		
			CommonPayment common = new CommonPayment(dec);	
			common.setCommonPaymentTypes(col);
			Collection<Instance> wares = (Collection<Instance>)Util.get(dec,"wares");
			if(wares.size()!=0){
				boolean isCon =true;
				// every ware needs a nomenclature code of at least 4 characters
				for (Instance w : wares) 
				{
					String code = (String)Util.get(w,"nomenclature.code");
					// One short or missing code turns the result off: codes "8703" and "87" leave
					// isCon false.
					isCon &= (code!=null && code.length()>=4);
				}
					
				// When every code passes, the flag is removed rather than set to true.
				if(isCon)
					 ctx.removeSessionObject("NOT_CONTINUE");
				else
					ctx.putSessionObject("NOT_CONTINUE",false);	
				
			}else{
				// With no wares at all the flag is set to false, the same as when a code fails.
				ctx.putSessionObject("NOT_CONTINUE",false);
			}
			ctx.putSessionObject("_payments_",common);
	}
}
