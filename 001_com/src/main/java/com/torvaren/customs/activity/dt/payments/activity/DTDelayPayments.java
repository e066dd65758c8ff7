/*
 * Splits delayed payments for every ware of the declaration in the session form. A payment
 * qualifies when its mode code is listed in the "delayPaymentsList" parameter and its feature code
 * is not excluded. Each qualifying payment is marked "РП", and a zero-sum copy marked "УМ" is
 * added to both the ware's and the declaration's payments. Each ware's payments are then sorted
 * and renumbered.
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class DTDelayPayments implements Activity, PaymentConstants {
    private static Logger LOG = Logger.getLogger(DTDelayPayments.class);
    /**
     * Payments already carrying one of these features are never split. Because originals receive
     * РП and copies receive УМ, running the activity again does not duplicate them.
     */
    private static List<String> featureCodes = Arrays.asList("УН", "УР", "РП", "ОП", "УМ");

    public void process(Context ctx, ActionMapping mapping,
                        HttpServletRequest request, HttpServletResponse response,
                        Parameters param) throws Exception {
        // A failure is logged and passed on, so the command fails instead of answering as done.
        try {
            String delayPaymentCodes = param.getParameterValue("delayPaymentsList");
            Form form = (Form) ctx.getSessionObject("_form");
            Instance dec = form.getInstance();
            processPayments(dec, delayPaymentCodes);
        } catch (Exception e) {
        	LOG.error("", e);
        	throw e;
        }

    }

    private void processPayments(Instance dec, String delayPaymentCodes) {
        Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
        Collection<Instance> declPayments = (Collection<Instance>) Util.get(dec, "payments");
        // The wares, both payments collections and the delayPaymentsList parameter must all be
        // present. A null one fails with NullPointerException, which process logs and rethrows.
        for (Instance ware : wares) {
            Collection<Instance> payments = (Collection<Instance>) Util.get(ware, "payments");
            // Copies are gathered here and added only after the inner loop, so the collection
            // being walked is not changed during the walk.
            List<Instance> list = new LinkedList<Instance>();
            for (Instance payment : payments) {
                String modeCode = (String) Util.get(payment, "mode.code");
                String featureCode = (String) Util.get(payment, "featureCode.code");
                // The raw parameter is split into separate codes, so mode 10 matches only a
                // listed 10 and not 1010.
                if (Arrays.asList(delayPaymentCodes.split("[^\\p{Alnum}]+")).contains(modeCode) && !featureCodes.contains(featureCode)) {
                    Util.set(payment, "РП", "featureCode.code");//исходным платежам ставим фичу РП
                    Instance newPayment = payment.getType().newInstance();
                    // The copy starts as a field copy of the original, and the lines below reset
                    // its amounts, keeping only the original's sum as its basis. An original of
                    // 1500 gives a copy with basis 1500, rate 0 and paymentSum 0.
                    Util.copyWithoutRef(payment, newPayment);
                    Util.set(newPayment, "УМ", "featureCode.code");//новые платежи ставим фичу УМ
                    Util.set(newPayment,  Util.get(payment, "paymentSum"), "basis");
                    Util.set(newPayment, null, "currency.code");
                    Util.set(newPayment, 0d, "rate");
                    Util.set(newPayment, null, "unit");
                    Util.set(newPayment, 0d, "paymentSum");
                    Util.set(newPayment, null, "rateTNVEDQualifierCode.code");
                    Util.set(newPayment, false, "exemption");//новые платежи не принимаем освобожденными об пошлин
                    list.add(newPayment);
                }
            }
            // The copies go into both collections, but only the ware's list is sorted below; the
            // declaration's list keeps them at its end.
            payments.addAll(list);
            declPayments.addAll(list);
            sortPayments(ware);
        }
    }

    /**
     * Every ware is re-sorted even when nothing was split. The payments get sortIndex 1, 2, 3 in
     * PaymentsComparable order, and the new list replaces the ware's payments collection. The
     * declaration's collection is not reordered.
     */
    private void sortPayments(Instance ware) {
        Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
        if (col == null) return;
        List<Instance> list = new ArrayList<Instance>();
        list.addAll(col);
        Collections.sort(list, new PaymentsComparable());
        Short ind = 1;
        for (Instance in : list) {
            Util.set(in, ind++, "sortIndex");
        }
        Util.set(ware, list, "payments");
    }
}
