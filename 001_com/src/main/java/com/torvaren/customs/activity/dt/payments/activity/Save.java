/*
 * Saves a ware's edited payments into the declaration model. process takes the CustomerPayments
 * from the session's "_payments_" CommonPayment, applies request parameters to its ware form and
 * calls store, which Payment2All also calls once per ware. store runs one pass for each payment
 * group, numbered 0 to 6, reconciling the ware's and the declaration's payment collections with
 * that group's new list. sortPayments then renumbers sortIndex in PaymentsComparable order.
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class Save implements Activity, PaymentConstants {

  public void process(Context ctx, ActionMapping mapping,
      HttpServletRequest request, HttpServletResponse response, Parameters param)
      throws Exception {
    
    CommonPayment common = (CommonPayment)ctx.getSessionObject("_payments_");
    CustomerPayments pay = common.getCustomerPayments();
    updateWare(pay, param);

    store(pay, param);
  }
  
  public static void store(CustomerPayments pay, Parameters param) {
    store(pay.getWare(), pay.getDuties(), param, 0);
    // Only group 1 passes isRemove as true, so only its zero-rate payments can be skipped on save.
    store(pay.getWare(), pay.getDuty(), param, 1, true);
    store(pay.getWare(), pay.getExcise(), param, 2);
    store(pay.getWare(), pay.getTax(), param, 3);
    store(pay.getWare(), pay.getSpecial(), param, 4);
    store(pay.getWare(), pay.getWarranty(), param, 5);
    store(pay.getWare(), pay.getSpecial2(), param, 6);
    
    sortPayments(pay.getWare());
  }
  
  private static void store(Instance ware, Payment p, Parameters param, int type) {
    store(ware, p, param, type, false);
  }
  
  private static void store(Instance ware, Payment p, Parameters param, int type, boolean isRemove) {
    
    Instance dec = (Instance)Util.get(ware, "declaration");

    // A group with no Payment object clears its stored rows through deleteByType.
    if (p == null) {
      deleteByType(dec, ware, type);
      return;
    }

    p.update(param);
    
    List<Instance> newPayments = p.getPayments();
    
    // Both the ware and its declaration must have non-null payments collections here.
    Collection<Instance> warePayments = (Collection<Instance>)Util.get(ware, "payments");
    Collection<Instance> decPayments = (Collection<Instance>) Util.get(dec, "payments");

    //remove uncontained old payments
    for (Iterator<Instance> it = warePayments.iterator(); it.hasNext();) {
      Instance paymentFromWare = it.next();
      
      // A stored payment is dropped when it is missing from the new list and either has no
      // groupPayment or belongs to this group, so a payment without a group is dropped by the
      // first pass whose list lacks it. It leaves the ware through the iterator, is deleted, and
      // is taken out of the declaration's collection too.
      if (!newPayments.contains(paymentFromWare) 
          && (Util.get(paymentFromWare,"groupPayment") == null || type == ((Short)Util.get(paymentFromWare,"groupPayment")).shortValue())) {
        it.remove();
        paymentFromWare.delete();
        decPayments.remove(paymentFromWare);
      }
    }
    
    //logic for update warePayments
    for (int i = 0; i < newPayments.size(); i++) {
      Instance newPayment = newPayments.get(i);
      // Skipped payments are not added, linked or stored in this pass.
      if (isRemove(newPayment, isRemove)) continue;
      if (!warePayments.contains(newPayment)) warePayments.add(newPayment);
      if (!decPayments.contains(newPayment)) decPayments.add(newPayment);
      Util.set(newPayment, ware, "ware");
      Util.set(newPayment, dec, "declaration");
      String modeCode = (String)Util.get(newPayment, "mode.code");
      Boolean isBelarus = Util.get(ware, "country.code") != null 
          && "112".equals(Util.get(ware, "country.code"));
      // Mode code 3800 on a ware whose country code is not 112 gets payment currency 840; every
      // other payment takes the declaration's default currency. The tax base currency is set only
      // when basis is non-null and non-zero.
      if (modeCode != null && "3800".equals(modeCode) && !isBelarus)
        Util.set(newPayment, "840", "PaymentCurrencyCode.code");
      else 
        Util.set(newPayment, CurrencyUtil.getDefaultCurrencyCode(dec), "PaymentCurrencyCode.code");
      if (!MathUtil.isNullOrZero((Double)Util.get(newPayment, "basis")))
        Util.set(newPayment, CurrencyUtil.getDefaultCurrencyCode(dec), "TaxBaseCurrencyCode.code");
      Instance sub = (Instance)Util.get(newPayment, "sub");
      // A sub or feature with an id is replaced by the instance its type returns for that id, and
      // one without an id is cleared to null before the payment is stored.
      if (sub != null && sub.id() != null) {
        sub = sub.getType().getInstance(sub.id());
        Util.set(newPayment, sub, "sub");
      } else if (sub != null && sub.id() == null) {
        Util.set(newPayment, null, "sub");
      }
      Instance f = (Instance)Util.get(newPayment, "feature");
      if (f != null && f.id() != null) {
        f = f.getType().getInstance(f.id());
        Util.set(newPayment, f, "feature");
      } else if (f != null && f.id() == null) {
        Util.set(newPayment, null, "feature");
      }
      newPayment.store();
    }
  }
  
  private static boolean isRemove(Instance in, boolean isRemove) {
    if (Util.isEquals(in, "featureCode.code", "ИУ") && Util.get(in, "paymentSum") != null && (Double)Util.get(in, "paymentSum") != 0.0) {
      //он уже установил руками для ИУ сумму, значит ему надо и сохранить
      return false;
    }
    // Example with the flag on: rate 0, featureCode "ИУ" and paymentSum 0 fail the first check, so
    // the payment is skipped; with paymentSum 25 it is kept. Without the flag nothing is skipped.
    if (isRemove && (Util.get(in, "rate") == null || ((Double)Util.get(in, "rate")) == 0) && ! "УМ".equals(Util.get(in, "featureCode.code"))) {
      return true;
    }
    return false;
  }
  
  private static void deleteByType(Instance dec, Instance ware, int type) {
    Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
    Collection<Instance> cc = (Collection<Instance>) Util.get(dec, "payments");
    Instance in = null;
    for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
      in = it.next();
      // Keeps only payments of another group; those of this group and those with no groupPayment
      // are removed from the ware, deleted and dropped from the declaration.
      if (Util.get(in,"groupPayment") != null && type != ((Short)Util.get(in,"groupPayment")).shortValue()) continue;
      it.remove();
      in.delete();
      cc.remove(in);
    }
  }
  
  private void updateWare(CustomerPayments pay, Parameters param) {
    Form form = pay.getWareForm();
    form.update(param);
  }
  
  private static void sortPayments(Instance ware) {
    Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
    if (col == null) return;
    
    List<Instance> list = new ArrayList<Instance>();
    list.addAll(col);
    Collections.sort(list, new PaymentsComparable());
    
    // sortIndex starts at 1 and follows the sorted order, and the sorted list then becomes the
    // ware's payments.
    Short ind = 1;
    for (Instance in: list) {
      Util.set(in, ind++, "sortIndex");
    }
    Util.set(ware, list, "payments");
  }

}
