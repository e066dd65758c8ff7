/*
 * Prepares payment calculation for one ware of the declaration held in the session CommonPayment
 * under "_payments_". process picks the ware named by the itemIndex parameter and builds an
 * InitializerII over it. It stores the restored customer payments, the ware position and the ware
 * count on the CommonPayment, and leaves the initializer in the session under "_initializer_" for
 * later steps. It ends by recomputing the subtraction of every payment, and getPaymentInstanceName
 * supplies the type name stamped on the CommonPayment.
 */
package com.torvaren.customs.activity.kts.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.PaymentUtil;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class KtsPayment3 implements Activity,PaymentConstants, PaymentInstance{
	private CommonPayment common;
	
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, 
								HttpServletResponse response, Parameters param) throws Exception {
						Session session = (Session) request.getSession().getAttribute("hibernate_session");
						String ind = param.getParameterValue("itemIndex");
						int index = 0;
						// A missing or non-numeric itemIndex falls back to 0, the first ware.
						try{
							index = Integer.parseInt(ind);
						}catch(NumberFormatException e){}
						CommonPayment pay = (CommonPayment)ctx.getSessionObject("_payments_");
						pay.getMessages().clear();
						Form decForm = pay.getDeclarationForm();
						Collection<Instance> col = (Collection)Util.get(decForm.getInstance(),"wares");
						Instance ware = null;
						Iterator<Instance> it = col.iterator();
						// The wares collection has no index access, so the iterator is walked up
						// to position index; if index is at or past the count, ware stays null.
						for(int i =0;it.hasNext();i++){
							Instance tmp = it.next();
							if(i==index){
								ware = tmp;
								break;
							}
						}
						//here we define payment instance name
						pay.setPaymentTypeName(getPaymentInstanceName());
						InitializerII init = new InitializerII(session,ctx.getTypeFactory(),ware,pay);
						init.init();
						pay.setCustomerPayments(init.restore());
						pay.setWareIndex(index);
						pay.setWareSize(col.size());		
						ctx.putSessionObject("_initializer_", init);
						//we recompute substraction of every payment
						common = (CommonPayment)ctx.getSessionObject("_payments_");
						common.getMessages().clear();
						PaymentUtil.computeSubstractions(common);
					
	}
	/**
	 * Определение имени экземпляра класса расчета платежей.
	 * @return имя экземпляра класса расчета платежей
	 */
	public String getPaymentInstanceName() {
		return KtsPaymentConstants.FCCP_PAYMENT_TYPE_NAME;
	}
}
