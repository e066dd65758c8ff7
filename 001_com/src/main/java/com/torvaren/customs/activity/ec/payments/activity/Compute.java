/*
 * Recalculates the stored calculation rows of a declaration and of each of its individual
 * waybills. For each target, it logs the deletion when old rows exist on an ECDTDeclaration,
 * deletes and clears those rows, and lets ComputeB add new rows into the same collection. It then
 * numbers and stores the new rows. The declaration-level collection is wrapped in a CollectionForm
 * and put in the session as "_form".
 */
package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.user.log.PaymentComissionLogger;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class Compute implements Activity, PaymentConstants {
  private TypeFactory                fac      = null;
  private CommonPayment              common   = null;
  private Instance                   dec      = null;
  private Collection<Instance>       calDecl  = null;

  public void process(Context ctx, ActionMapping mapping,
      HttpServletRequest request, HttpServletResponse response, Parameters param)
      throws Exception {
    common = (CommonPayment) ctx.getParent().getSessionObject("_payments_");
    Instance ware = common.getCustomerPayments().getWare();
    fac = ctx.getTypeFactory();
    dec = (Instance) Util.get(ware, "declaration");

    // calDecl is handed to ComputeB by reference. ComputeB adds rows to it and removes zero-sum
    // rows in place, so its return value is not needed here.
    calDecl = (Collection) Util.get(dec, "calculationDetalis");
    Type type = fac.getType("ECCalculationDetails");

    if ( calDecl != null && calDecl.size() > 0 && Util.instanceOf(dec, "ECDTDeclaration") ) {
        new PaymentComissionLogger().logDecDeletion(request, dec, "DELETE_B_during_payment_calc");
    }

    CollectionForm form = new CollectionForm(calDecl, type);

    clearCalculation();

    ComputeB b = new ComputeB(fac, dec, calDecl, null);
    b.compute();

    // sortIndex follows the collection's iteration order and starts at 1 as a short, for example
    // 1, 2, 3 for three rows.
    short index = 1;
    for (Instance in : calDecl) {
      Util.set(in, index++, "sortIndex");
      in.store();
    }
    
    computeIndividualWaybill(request);
    ctx.putSessionObject("_form", form);
  }

  private void clearCalculation() {
    Instance in;
    Iterator<Instance> it = calDecl.iterator();
    while (it.hasNext()) {
      in = it.next();
      // Each old row is deleted as an instance before the collection is emptied, so no stale row
      // is left for ComputeB to see.
      in.delete();
    }
    calDecl.clear();
  }
  
  private void computeIndividualWaybill(HttpServletRequest request) {
    // When the declaration has no individualWaybill collection, the waybill step is skipped
    // entirely; a waybill without calculationDetalis is skipped on its own.
    Collection<Instance> individualWaybill = Util.getCollection(dec, "individualWaybill");
    if(individualWaybill==null) {
      return;
    }
    for(Instance waybill : individualWaybill) {
        Collection<Instance> calWaybill = Util.getCollection(waybill, "calculationDetalis");
        if (calWaybill == null) {
          continue;
        }
        // The log check tests the declaration's type, not the waybill's, and uses the same tag as
        // the declaration-level deletion.
        if ( calWaybill != null && calWaybill.size() > 0 && Util.instanceOf(dec, "ECDTDeclaration") ) {
            new PaymentComissionLogger().logDecDeletion(request, dec, "DELETE_B_during_payment_calc");
        }
        clearWaybillCalculation(calWaybill);
        ComputeB b = new ComputeB(fac, dec, calWaybill, waybill);
        b.compute();
        short index = 1;
        for (Instance in : calWaybill) {
          Util.set(in, index++, "sortIndex");
          in.store();
        }
    }
  }
  
  private void clearWaybillCalculation(Collection<Instance> calWaybill) {
    Instance in;
    Iterator<Instance> it = calWaybill.iterator();
    while (it.hasNext()) {
      in = it.next();
      in.delete();
    }
    calWaybill.clear();
  }
}
