/*
 * Recomputes the calculation rows directly from the declaration held in the session form. It
 * rebuilds the declaration's payments collection from those of its wares and deletes the old rows.
 * It then runs ComputeB with the declaration's own EUR and USD rates and numbers and stores the
 * new rows. Unlike Compute, it neither reads a CommonPayment nor puts a new form in the session.
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.common.payments.ComputeB;
import com.torvaren.customs.user.log.PaymentComissionLogger;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;

public class ComputeBFromDeclaration implements Activity, PaymentConstants {

    public void process(Context ctx, ActionMapping mapping,
                        HttpServletRequest request, HttpServletResponse response,
                        Parameters param) throws Exception {
        TypeFactory fac = ctx.getTypeFactory();
        Form form = (Form) ctx.getSessionObject("_form");
        Instance dec = form.getInstance();
        // A missing rate is taken as 1.0 instead of failing.
        Double usd = Util.get(dec, "currencyExchangeUSD.currency") == null ? new Double(1) : (Double) Util.get(dec, "currencyExchangeUSD.currency");
        Double eur = Util.get(dec, "currencyExchangeEUR.currency") == null ? new Double(1) : (Double) Util.get(dec, "currencyExchangeEUR.currency");
        // Runs before ComputeB is built, so the declaration's payments already hold the current
        // ware payments when compute runs.
        fillDeclarationPayments(dec);
        Collection<Instance> cal = (Collection<Instance>) Util
                .get(dec, "calculationDetalis");

        if(cal != null && cal.size()>0 && Util.instanceOf(dec, "DTDeclaration")){
            new PaymentComissionLogger().logDecDeletion(request,dec, "DELETE_B_during_recompute");
        }

        clearCalculation(cal);
        ComputeB b = new ComputeB(fac, dec, cal, eur, usd,true);
        b.compute(true);

        // cal is null when the declaration has no rows collection; clearCalculation guards the
        // same case.
        if (cal != null) {
            short index = 1;
            for (Instance in : cal) {
                Util.set(in, index++, "sortIndex");
                in.store();
            }
        }
    }

    private void clearCalculation(Collection<Instance> cal) {
        if(cal != null){
            Iterator<Instance> it = cal.iterator();
            while (it.hasNext()) {
                Instance in = it.next();
                in.delete();
            }
            cal.clear();
        }
    }

    /**
     * Rebuilds dec's payments as the union of every ware's payments, and each payment gets dec as
     * its declaration. An existing collection is cleared, not deleted, and refilled; a missing one
     * is created and set. Two wares with two and one payments give three entries. A ware with no
     * payments collection adds none, and a declaration with no wares collection is left unchanged.
     */
    private void fillDeclarationPayments(Instance dec) {
        Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
        if (wares == null) return;
        Collection<Instance> declPayments = (Collection<Instance>)Util.get(dec, "payments");
        if (declPayments == null) {
            declPayments = new ArrayList<Instance>();
            Util.set(dec, declPayments, "payments");
        } else {
            declPayments.clear();
        }
        for(Instance ware : wares) {
            Collection<Instance> payments = (Collection<Instance>)Util.get(ware, "payments");
            if (payments == null) continue;
            for(Instance payment : payments) {
                Util.set(payment, dec, "declaration");
                declPayments.add(payment);
            }
        }

    }
}
