/*
 * Recomputes the default customs payments for every ware of a declaration held in the session's
 * "_payments_" CommonPayment. process clears its messages, applies request parameters to the
 * declaration form and selects the common sub-duty named by the "duties" parameter through
 * defineCommon. It then sets the payment type name. Finally, computeAllDefaultPayments builds an
 * InitializerII per ware, restores that ware's payments into the CommonPayment and saves them with
 * Save.store.
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class Payment2All implements Activity, PaymentConstants, PaymentInstance {

  public void process(Context ctx, ActionMapping mapping,
      HttpServletRequest request, HttpServletResponse response, Parameters param)
      throws Exception {

    Session session = (Session)request.getSession().getAttribute("hibernate_session");
 
    CommonPayment pay = (CommonPayment) ctx.getSessionObject("_payments_");
    pay.getMessages().clear();
 
    Form decForm = pay.getDeclarationForm();
    decForm.update(param);
    
    String d = param.getParameterValue("duties");
    defineCommon(pay, d);

    Instance declInstance = decForm.getInstance();
    // The wares collection must be non-null, since computeAllDefaultPayments iterates it without a
    // check.
    Collection<Instance> col = (Collection<Instance>) Util.get(declInstance, "wares");
   
    Instance ware = null;
    for(Iterator<Instance> it = col.iterator(); it.hasNext();) {
      ware = it.next();
      break;
    }

    pay.setPaymentTypeName(getPaymentInstanceName());
    computeAllDefaultPayments(ctx, session, col, pay);
  }
  
  private void computeAllDefaultPayments(Context ctx, Session session, Collection<Instance> col, CommonPayment pay) throws UJSException {
    Instance ware = null;
    Iterator<Instance> it = col.iterator();
    
    Map<Integer, Boolean> simpleMap = new HashMap<Integer, Boolean>();
    InitializerII init = null;
    int index = 0;
    while( it.hasNext() ){
      ware = it.next();
      // Each pass replaces the customer payments held by pay, so Save.store has to run inside the
      // loop before the next ware overwrites them; wareIndex counts from 1.
      init = new InitializerII( session, ctx.getTypeFactory(), ware, pay);
      init.init();
      pay.setCustomerPayments(init.restore());
      index += 1;
      pay.setWareIndex(index);
      pay.setWareSize(col.size());
      Save.store(pay.getCustomerPayments(), new Parameters());
      // simple_map is keyed by that 1-based index. Only the last ware's initializer survives the
      // loop and is stored under "_initializer_", and it is null when there are no wares.
      simpleMap.put(index, pay.getCustomerPayments().isSimple());
    }
    ctx.putSessionObject("_initializer_", init);
    ctx.putSessionObject("simple_map", simpleMap);
  } 
  
  public String getPaymentInstanceName(){
    return "DTCustomPaymentsCalculation";
  }
  
  protected void defineCommon(CommonPayment pay, String d) {
    // new Long throws NumberFormatException if the "duties" value is null or not a number.
    Long id = new Long(d);
    Collection<Instance> fes = pay.getCommonFeatures();
    Iterator<Instance> its = fes.iterator();
    
    Collection<Instance> subs = pay.getCommonSubs();
    Iterator<Instance> it = subs.iterator();
    
    Instance sub = null;
    Instance fe = null;
    while (it.hasNext()) {
      sub = it.next();
      fe = null;
      // Features are paired with subs by position, and a sub past the end of the features gets
      // null. Example: subs with ids 5 and 7, one feature F, duties "7": F is consumed while
      // visiting sub 5, so sub 7 is set with a null feature. If no id matches, pay is left
      // unchanged.
      if (its.hasNext()) fe = its.next();
      if (!sub.id().equals(id)) continue;

      Instance s = Util.copy(sub, sub.getType().newInstance());
      pay.setCommonFeature(fe);
      pay.setCommonSubDuties(s);
      pay.setCommonPaymentType(pay.findPaymentType(s));
      break;
    }
  }
}
