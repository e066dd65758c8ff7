/*
 * Extends the base automatic payment calculation with carry-over of previous sums for a ware's
 * payments. process keeps the context and the shared CommonPayment in fields, clears old messages
 * and runs the base Payment2 process. It then walks seven payment groups of the resulting
 * CustomerPayments, filling each new payment's beforeSum and dtBasis from the ware's existing
 * payments and passing it to ComputeSubstraction, and finally deletes ware payments with a null or
 * zero rate unless their feature code is "УМ". defineCommon builds in-memory classifier entries
 * for the common fee and depends on currentContext set by process.
 */
package com.torvaren.customs.activity.fccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.activity.Payment2;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.common.payments.ComputeSubstraction;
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

/**
 * Тип: Activity
 * Назначение: Фукция расчета автоматического расчета платежей
 * для товаров по value object-ам CustomerPayment.
 */
public class FccpPayment2 extends Payment2 implements FccpPaymentConstants {


    /**
     * Set at the start of process; defineCommon reads the type factory from it, so it is null
     * until process has run.
     */
    private Context currentContext = null;

    /**
     * The session "_payments_" object of the current run; defineSum adds its warnings to its
     * messages.
     */
    private CommonPayment common;

    

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
                        HttpServletResponse response, Parameters param) throws Exception {
        currentContext = ctx;
        common = (CommonPayment)ctx.getSessionObject("_payments_");
        // Clearing before super.process keeps messages from earlier runs out of this run's result.
        if (common != null) common.getMessages().clear();

        super.process(ctx, mapping, request, response, param);

        if (common != null) {
            CustomerPayments pay = common.getCustomerPayments();
            if (pay != null) {
                Instance ware = pay.getWare();
                // Existing payments of the ware: they supply previous sums and dtBasis, and are
                // pruned at the end.
                Collection<Instance> payments = (Collection<Instance>)Util.get(ware, "payments");
                // Each group is handled the same way; a missing group is skipped here and an empty
                // list inside compute.
                Payment p = pay.getDuties();
                List<Instance> list;
                if (p != null) {
                    list = p.getPayments();
                    compute(payments, list);
                }

                p = pay.getDuty();
                if (p != null) {
                    list = p.getPayments();
                    compute(payments, list);
                }


                p = pay.getExcise();
                if (p != null) {
                    list = p.getPayments();
                    compute(payments, list);
                }

                p = pay.getTax();
                if (p != null) {
                    list = p.getPayments();
                    compute(payments, list);
                }

                p = pay.getSpecial();
                if (p != null) {
                    list = p.getPayments();
                    compute(payments, list);
                }

                p = pay.getSpecial2();
                if (p != null) {
                    list = p.getPayments();
                    compute(payments, list);
                }


                p = pay.getWarranty();
                if (p != null) {
                    list = p.getPayments();
                    compute(payments, list);
                }

                // Удаляем платежи с нулевой ставкой, кроме платежей с особенностью "УМ"
                Iterator<Instance> it = payments.iterator();
                while (it.hasNext()) {
                    Instance in = it.next();
                    if (Util.get(in, "rate") == null || ((Double)Util.get(in, "rate")).doubleValue() == 0) {
                        if (!"УМ".equals(Util.get(in, "featureCode.code"))) {
                            it.remove();
                            in.delete();
                        }
                    }
                }
            }
        }

    }

    /**
     * Обработка пошлины сбора по коммонной пошлине
     * 
     * @param pay CommonPayment
     */
    protected void defineCommon(CommonPayment pay, String d) {
        TypeFactory fac = currentContext.getTypeFactory();

        // These classifier entries are created with newInstance and filled here rather than looked
        // up; each list holds only the one entry that is also set as the current one.
        Instance fe = fac.getType("Feature1Classifier").newInstance();
        Util.set(fe, "0", "code");
        Util.set(fe, new Float(1.0), "factor");
        Util.set(fe, "ОСОБЕННОСТИ ИСЧИСЛЕНИЯ ТАМОЖЕННЫХ СБОРОВ ЗА ТАМОЖЕННОЕ ОФОРМЛЕНИЕ ОТСУТСТВУЮТ", "longDesc");
        Util.set(fe, "1", "section");
        List<Instance> list = new ArrayList<Instance>();
        list.add(fe);
        pay.setCommonFeatures(list);
        pay.setCommonFeature(fe);

        Instance sub = fac.getType("SubNomenclatureClassifier").newInstance();
        Util.set(sub, "", "longDesc");
        Util.set(sub, new Short((short)2), "specificType");
        Instance dec = pay.getDeclarationForm().getInstance();
        Util.set(sub, Util.get(dec, "dutiesCurrency.code"), "currencyCode");
        Double dc = (Double)Util.get(dec, "dutiesCost");
        // A missing dutiesCost gives factor 0.0.
        Util.set(sub,(dc == null) ? new Float(0.0):new Float(dc.doubleValue()), "factor");
        list = new ArrayList<Instance>();
        list.add(sub);
        pay.setCommonSubs(list);
        pay.setCommonSubDuties(sub);

        Instance pt = fac.getType("PaymentsTypeClassifier").newInstance();
        Util.set(pt, "Размеры таможенных сборов за таможенное оформление товаров  "
            + "и транспортных средств, перемещаемых через таможенную границу Республики Беларусь", "longDesc");
        Util.set(pt, new Short((short)1), "paymentType");
        Util.set(pt, "1010", "paymentCode");
        Util.set(pt, "0", "feature");
        list = new ArrayList<Instance>();
        list.add(pt);
        pay.setCommonPaymentTypes(list);
        pay.setCommonPaymentType(pt);
    }

    public String getPaymentInstanceName() {
        return "TcFccpPayment";
    }

    private void compute(Collection<Instance> payments, List<Instance> list) {
        // Null or empty groups return without adding any message.
        if (list == null || list.size() == 0) return;
        Instance in;
        for (int i = 0; i < list.size(); i++) {
            in = list.get(i);
            // defineSum runs first so that beforeSum and dtBasis are already set when
            // ComputeSubstraction.compute is called.
            defineSum(payments, in, list.size());
            com.torvaren.customs.common.payments.ComputeSubstraction.compute(in);
        }
    }

    /**
     * По списку платежей и одному добавляемому, поиск предшествующей суммы.
     *
     *
     * @param col list of Nodes.Payment
     * @param newIn Nodes.Payment
     */
    private void defineSum(Collection<Instance> col, Instance newIn, int newPaymentsListSize) {
        String code = (String)Util.get(newIn, "mode.code");
        String sp =  (String)Util.get(newIn, "featureCode.code");
        Short spec = (Short)Util.get(newIn, "specificType");

        // A payment that already has a previous sum is left alone, with no dtBasis copy and no
        // message.
        Double bsumNew = (Double)Util.get(newIn, "beforeSum");
        if (bsumNew != null) return;

        List<Double> list = new ArrayList<Double>();
        String c;
        String sp1;
        Short spec1;
        for (Instance in : col) {
            c = (String)Util.get(in, "mode.code");
            sp1 = (String)Util.get(in, "featureCode.code");
            spec1 = (Short)Util.get(in, "specificType");
            // A match needs the same mode code and the same non-null feature code; specificType
            // must also match unless either side is null or the group has only one payment.
            if (code.equals(c) && sp != null && sp.equals(sp1)) {
                if (newPaymentsListSize == 1 || (spec1 == null || spec == null || spec.equals(spec1))) {
                    // dtBasis is copied from each match, so with several matches the last one in
                    // the collection wins.
                    Util.set(newIn, Util.get(in, "dtBasis"), "dtBasis");
                    Double bsumOld = (Double)Util.get(in, "beforeSum");
                    if (bsumNew == null) {
                        list.add(bsumOld);
                    }
                }
            }
        }
        // No match or a null first value gives a warning; exactly one value is stored, with an
        // extra warning when it is 0.0; two or more leave beforeSum unset and ask for manual
        // entry. E.g. two matching old payments of 50.0 and 70.0 produce only the manual-entry
        // message.
        if (list.size() == 0 || list.get(0) == null) {
            Message m = new Message(MessageFormat.format("Для платежа с кодом {0} не задана предшествующая сумма платежа.", new Object[]{code}), 0);
            common.getMessages().add(m);
        }
        else {
            if (list.size() == 1) {
                Util.set(newIn, (Double)list.get(0), "beforeSum");
                if (list.get(0).doubleValue() == 0.0) {
                    Message m = new Message(MessageFormat.format("Для платежа с кодом {0} предшествующая сумма платежа = 0.", new Object[]{code}), 0);
                    common.getMessages().add(m);
                }
            }
            else {
                Message m = new Message(MessageFormat.format("Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.", new Object[]{code}), 0);
                common.getMessages().add(m);
            }
        }
    }


}
