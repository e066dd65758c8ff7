/*
 * Recomputes payments for the wares queued in the session under "psmWares", either from scratch or
 * after taking out what those wares already pay. process reads the shared CommonPayment
 * "_payments_" and the declaration form from the parent context. Unless transitExcise is "2", it
 * sums each ware's existing payments from "paymentWares" into six code-prefix buckets and
 * subtracts them from the matching calculationDetalis rows of the declaration. Both paths end in
 * computeAllDefaultPayments, which runs a CalculatePSM for each ware, stores its restored
 * payments, and leaves the last calculator, a position map and an empty choices map in the
 * session, where WareChange later reads choices.
 */
package com.torvaren.customs.activity.epi.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.activity.dt.payments.activity.Save;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class SelectWaresForPSM implements Activity, PaymentConstants, PaymentInstance {

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
        HttpServletResponse response, Parameters param) throws Exception {


		Session session = (Session)request.getSession().getAttribute("hibernate_session");
        // Stays false when the transitExcise parameter is absent; only the exact value "2"
        // switches to unconditional recomputation.
        Boolean isRecompute = false;
        if (param.getParameterValue("transitExcise") != null) {
            isRecompute = param.getParameterValue("transitExcise").equals("2");
        }
        CommonPayment pay = (CommonPayment)ctx.getSessionObject("_payments_");
        Instance declaration = null;
        // One running total per payment code prefix (20, 21, 22, 41, 42 and 5); each starts at
        // zero, so a prefix with no payments subtracts nothing later.
        BigDecimal sum47020 = new BigDecimal("0");
        BigDecimal sum47021 = new BigDecimal("0");
        BigDecimal sum47022 = new BigDecimal("0");
        BigDecimal sum47041 = new BigDecimal("0");
        BigDecimal sum47042 = new BigDecimal("0");
        BigDecimal sum4705 = new BigDecimal("0");
        Context parent = ctx.getParent();
        // The declaration is taken from the parent context's "_form" session object, so this
        // activity relies on the parent having put a form there.
        Form form = (Form) parent.getSessionObject("_form");
        declaration = form.getInstance();
        // Платежи товаров по индексу товара
        Map<Short, Collection<Instance>> waresPayments =
                (Map<Short, Collection<Instance>>) ctx.getSessionObject("paymentWares");
        // Список товаров для расчета блоком PSM
        Collection<Instance> psmWares = (Collection<Instance>) ctx.getSessionObject("psmWares");
        ctx.putSessionObject("psmWares", psmWares);

        // This path leaves calculationDetalis untouched and goes straight to the per-ware
        // calculation with isRecompute true.
        if (isRecompute) { // пересчитываем все пошлины безусловно
            computeAllDefaultPayments(ctx, session, psmWares, pay, isRecompute);
            return;
        }
        // Двигаемся по списку товаров
        for (Instance ware : psmWares) {
            // Wares whose wareIndex has no entry in paymentWares contribute nothing to any bucket.
            Short sortIndex = (Short) Util.get(ware, "wareIndex");
            if (waresPayments.containsKey(sortIndex)) {
                // Взятие списка платежей товара
                Collection<Instance> payments = waresPayments.get(sortIndex);
                for (Instance payment : payments) {
                    // The else-if chain puts each payment in at most one bucket, by the first
                    // matching prefix; payments without mode.code or with another prefix are
                    // ignored. Each add is rounded to two places, e.g. 0 + 10.005 with code 2010
                    // gives 10.01 in sum47020.
                    if (Util.get(payment, "mode.code") != null
                            && Util.get(payment, "mode.code").toString().startsWith("20")) {
                        sum47020 = sum47020.add(new BigDecimal(Util.get(payment, "paymentSum").toString())).
                                setScale(2, RoundingMode.HALF_UP);
                    } else if (Util.get(payment, "mode.code") != null
                            && Util.get(payment, "mode.code").toString().startsWith("21")) {
                        sum47021 = sum47021.add(new BigDecimal(Util.get(payment, "paymentSum").toString())).
                                setScale(2, RoundingMode.HALF_UP);
                    } else if (Util.get(payment, "mode.code") != null
                            && Util.get(payment, "mode.code").toString().startsWith("22")) {
                        sum47022 = sum47022.add(new BigDecimal(Util.get(payment, "paymentSum").toString())).
                                setScale(2, RoundingMode.HALF_UP);
                    } else if (Util.get(payment, "mode.code") != null
                            && Util.get(payment, "mode.code").toString().startsWith("41")) {
                        sum47041 = sum47041.add(new BigDecimal(Util.get(payment, "paymentSum").toString())).
                                setScale(2, RoundingMode.HALF_UP);
                    } else if (Util.get(payment, "mode.code") != null
                            && Util.get(payment, "mode.code").toString().startsWith("42")) {
                        sum47042 = sum47042.add(new BigDecimal(Util.get(payment, "paymentSum").toString())).
                                setScale(2, RoundingMode.HALF_UP);
                    } else if (Util.get(payment, "mode.code") != null
                            && Util.get(payment, "mode.code").toString().startsWith("5")) {
                        sum4705 = sum4705.add(new BigDecimal(Util.get(payment, "paymentSum").toString())).
                                setScale(2, RoundingMode.HALF_UP);
                    }
                } // for(Instance payment : payments)
            }
        }

        // Перебираем уже рассчитанные пошлины и корректируем, если надо
        Collection<Instance> calculationDetalis = Util.getCollection(declaration, "calculationDetalis");
        // Each declaration detail loses the bucket matching its payment.code prefix, rounded
        // half-up to two places and stored back as a double; e.g. a 2010 detail of 100.00 with
        // sum47020 = 10.01 becomes 89.99. Details with other prefixes keep their sum.
        for(Instance detail : calculationDetalis) {
            if (Util.get(detail, "payment.code").toString().startsWith("20")){
                Util.set(detail, new BigDecimal(Util.get(detail, "sum").toString()).subtract(sum47020).setScale(2, RoundingMode.HALF_UP).doubleValue(), "sum");
            } else if (Util.get(detail, "payment.code").toString().startsWith("21")){
                Util.set(detail, new BigDecimal(Util.get(detail, "sum").toString()).subtract(sum47021).setScale(2, RoundingMode.HALF_UP).doubleValue(), "sum");
            } else if (Util.get(detail, "payment.code").toString().startsWith("22")){
                Util.set(detail, new BigDecimal(Util.get(detail, "sum").toString()).subtract(sum47022).setScale(2, RoundingMode.HALF_UP).doubleValue(), "sum");
            } else if (Util.get(detail, "payment.code").toString().startsWith("41")){
                Util.set(detail, new BigDecimal(Util.get(detail, "sum").toString()).subtract(sum47041).setScale(2, RoundingMode.HALF_UP).doubleValue(), "sum");
            } else if (Util.get(detail, "payment.code").toString().startsWith("42")){
                Util.set(detail, new BigDecimal(Util.get(detail, "sum").toString()).subtract(sum47042).setScale(2, RoundingMode.HALF_UP).doubleValue(), "sum");
            } else if (Util.get(detail, "payment.code").toString().startsWith("5")){
                Util.set(detail, new BigDecimal(Util.get(detail, "sum").toString()).subtract(sum4705).setScale(2, RoundingMode.HALF_UP).doubleValue(), "sum");
            }
        }

        // Same per-ware calculation as the recompute branch, here with isRecompute false.
        computeAllDefaultPayments(ctx, session, psmWares, pay, isRecompute);

    }

    /**
     * Builds a fresh CalculatePSM for each ware, the TD one for a TD ware, and stores its restored
     * payments. The shared CommonPayment is overwritten on each pass.
     */
    private void computeAllDefaultPayments(Context ctx, Session session, Collection<Instance> col, CommonPayment pay, Boolean isRecompute) throws UJSException {
        int index;
        Instance ware;
        Object psm = null;
        Iterator<Instance> it = col.iterator();
        index = 0;
        // Keys are 1-based ware positions because index is incremented before the put; every value
        // is true.
        Map<Integer, Boolean> simpleMap = new HashMap<Integer, Boolean>();
        // Starts empty on each run; WareChange later records the user's transitExcise choice per
        // ware in it.
        Map<String, String> choices = new HashMap<String, String>();
        while(it.hasNext()){
            ware = it.next();

            // A TD ware takes the TD calculation, whose rows are TDCustomPaymentsCalculation.
            if (Util.instanceOf(ware, "TDWare")) {
                // Both branches construct, init and restore in the same way; only the CalculatePSM
                // class differs.
                com.torvaren.customs.activity.td.payments.activity.CalculatePSM td = new com.torvaren.customs.activity.td.payments.activity.CalculatePSM(session, ctx.getTypeFactory(), ware, pay);
                td.init(ctx, isRecompute);
                pay.setCustomerPayments(td.restore());
                psm = td;
            } else {
                CalculatePSM epi = new CalculatePSM(session, ctx.getTypeFactory(), ware, pay);
                epi.init(ctx, isRecompute);
                pay.setCustomerPayments(epi.restore());
                psm = epi;
            }
            // Post-increment: the first ware gets 0 on the payment object, while simpleMap below
            // gets key 1 for it.
            pay.setWareIndex(index++);
            pay.setWareSize(col.size());
            // Persists this ware's payments before the next pass replaces them on pay.
            Save.store(pay.getCustomerPayments(), new Parameters());
            simpleMap.put(index, true);
        }
        // psm holds only the last ware's calculator; for an empty collection it stays null.
        ctx.putSessionObject("_initializer_", psm);
        ctx.putSessionObject("simple_map", simpleMap);
        ctx.putSessionObject("choices", choices);

    }

    public String getPaymentInstanceName() {
        return "EpiCustomPaymentsCalculation";
    }
}
