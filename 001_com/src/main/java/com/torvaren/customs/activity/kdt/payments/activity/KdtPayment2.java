/*
 * Continues the payment flow from the CommonPayment that KdtPayment1 stored, after applying the
 * submitted form parameters to the declaration. defineCommon picks the duties subobject whose id
 * came in the "duties" parameter. A KdtInitializerII is then built for the first ware and stored
 * under "_initializer_". computeAll fills the before sums and runs ComputeSubstraction over each
 * payment group of the customer payments. It then drops ware payments with no rate, keeping those
 * with feature code "УМ". Warnings collect in the messages of common.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.activity.cargo.payments.initializer.KdtInitializerII;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.common.payments.ComputeSubstraction;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

/**
 * Инициализация процесса оформления платежек
 * */
public class KdtPayment2 implements Activity, PaymentConstants, PaymentInstance {
    private Context currentContext = null;
    /**
     * Set on each call in process and read by computeAll and defineSum, so this activity object
     * holds per-request state between those calls.
     */
    private CommonPayment common;
    
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
    	ctx.removeSessionObject("simple_map");
    	Session session = (Session)request.getSession().getAttribute("hibernate_session");
        currentContext = ctx;
        // Relies on KdtPayment1 having stored the CommonPayment; without it, the next line throws
        // NullPointerException.
        common = (CommonPayment)ctx.getSessionObject("_payments_");
        // Cleared so that only warnings from this run remain.
        common.getMessages().clear();
        Form decForm = common.getDeclarationForm();
        decForm.update(param);
        // Must be the numeric id of one of the common subobjects; new Long throws
        // NumberFormatException for a null or non-numeric value.
        String d = param.getParameterValue("duties");
        defineCommon(common, d);
        Collection<Instance> col = (Collection<Instance>)Util.get(decForm.getInstance(), "wares");
        // Only the first ware is used, and an empty collection passes a null ware to the
        // initializer.
        Instance ware = null;
        // берется только первый товар
        for(Iterator<Instance> it = col.iterator(); it.hasNext();){
            ware = it.next();
        	break;
        }
        common.setPaymentTypeName(getPaymentInstanceName());
        KdtInitializerII init = new KdtInitializerII(session, ctx.getTypeFactory(), ware, common);
        init.init();
        init.restore();
        common.setWareIndex(0);
        // The index starts at the first ware and the size counts all wares.
        common.setWareSize(col.size());
        ctx.putSessionObject("_initializer_", init);
        computeAll();
    }
    
    public String getPaymentInstanceName() {
        return "KDTCustomPaymentsCalculation";
    }
    
    protected void defineCommon(CommonPayment pay, String d) {
        Long id = new Long(d);  //id выбраного платежа
        // Features are walked in step with subs, and each feature is taken before the id check. So
        // the third sub pairs with the third feature even when earlier subs do not match.
        Collection<Instance> fes = pay.getCommonFeatures();
        //особенности, идущие параллельно подобъектам
        Iterator<Instance> its = fes.iterator();
        Collection<Instance> subs = pay.getCommonSubs();
        for(Iterator<Instance> it = subs.iterator(); it.hasNext();){
            Instance sub = it.next();
            Instance fe = null;
            if(its.hasNext())
                fe = its.next();
            if(!sub.id().equals(id))
                continue;
            //если найдено совпадение id подобьекта Substration с выбраным кодом платежа
            Instance s = Util.copy(sub, sub.getType().newInstance());//не сохраняемый объект
            pay.setCommonFeature(fe);
            pay.setCommonSubDuties(s);
            pay.setCommonPaymentType(pay.findPaymentType(s));
            break;
        }
    }
    
    /**
     * Runs compute over seven groups in a fixed order: duties, duty, excise, tax, special,
     * special2 and warranty. Each group uses the ware's existing payments as the source of before
     * sums, and those payments are pruned afterwards.
     */
    private void computeAll() {
        if(common != null) {
            CustomerPayments pay = common.getCustomerPayments();
            if(pay != null) {
                Instance ware = pay.getWare();
                Collection<Instance> payments = (Collection<Instance>)Util.get(ware, "payments");
                Payment p = pay.getDuties();
                if(p != null) {
                    List<Instance> list = p.getPayments();
                    compute(payments, list);
                }
                p = pay.getDuty();
                if(p != null) {
                    List<Instance> list = p.getPayments();
                    compute(payments, list);
                }
                p = pay.getExcise();
                if(p != null) {
                    List<Instance> list = p.getPayments();
                    compute(payments, list);
                }
                p = pay.getTax();
                if(p != null) {
                    List<Instance> list = p.getPayments();
                    compute(payments, list);
                }
                p = pay.getSpecial();
                if(p != null) {
                    List<Instance> list = p.getPayments();
                    compute(payments, list);
                }
                p = pay.getSpecial2();
                if(p != null) {
                    List<Instance> list = p.getPayments();
                    compute(payments, list);
                }
                p = pay.getWarranty();
                if(p != null) {
                    List<Instance> list = p.getPayments();
                    compute(payments, list);
                }
                for(Iterator<Instance> it = payments.iterator(); it.hasNext();) {
                    Instance in = it.next();
                    // && binds before ||, so a payment stays when its rate is non-null and
                    // non-zero, or when its feature code is "УМ". A payment with rate 0 and "УМ"
                    // stays, while one with a null rate and another code is removed from the ware
                    // and deleted.
                    if(Util.get(in, "rate") != null && ((Double)Util.get(in, "rate")).doubleValue() != 0 || "УМ".equals(Util.get(in, "featureCode.code")))
                        continue;
                    it.remove();
                    in.delete();
                }
            }
        }
    }
    
    
    /**
     * defineSum fills the before sum first, so ComputeSubstraction sees it. The list size is
     * passed on to relax the specificType check when the group has only one entry.
     */
    private void compute(Collection<Instance> payments, List<Instance> list) {
        if(list == null || list.size() == 0) return;
        for(int i = 0; i < list.size(); i++) {
            Instance in = list.get(i);
            defineSum(payments, in, list.size());
            ComputeSubstraction.compute(in);
        }
    }
    
    private void defineSum(Collection<Instance> col, Instance newIn, int newPaymentsListSize) {
        String code = (String)Util.get(newIn, "mode.code");
        String sp = (String)Util.get(newIn, "featureCode.code");
        Short spec = (Short)Util.get(newIn, "specificType");
        Double bsumNew = (Double)Util.get(newIn, "beforeSum");
        // A before sum that is already present, such as one entered by hand, is kept and no search
        // is made.
        if(bsumNew != null)
            return;
        List<Double> list = new ArrayList<Double>();
        for(Instance in : col){
            String c = (String)Util.get(in, "mode.code");
            String sp1 = (String)Util.get(in, "featureCode.code");
            Short spec1 = (Short)Util.get(in, "specificType");
            // A match needs the same mode code and an equal non-null feature code. It also needs
            // one of these: a new list with a single entry, a null specificType on either side, or
            // equal specificTypes. code must not be null, because code.equals is called on it.
            if(code.equals(c) && sp != null && sp.equals(sp1) && (newPaymentsListSize == 1 || (spec1 == null || spec == null) || spec.equals(spec1))){
                // dtBasis is copied from every match, so the last match wins.
                Util.set(newIn, Util.get(in, "dtBasis"), "dtBasis");
                Double bsumOld = (Double)Util.get(in, "beforeSum");
                if(bsumNew == null)
                    list.add(bsumOld);
            }
        }
        // If nothing matches, or the first match has a null before sum, a missing-sum message is
        // added and beforeSum stays unset.
        if(list.size() == 0 || list.get(0) == null) {
            Message m = new Message(MessageFormat.format("Для платежа с кодом {0} не задана предшествующая сумма платежа.", code), 0);
            common.getMessages().add(m);
        }
        else {
            // Exactly one match is copied in, and a zero value is set but also flagged with a
            // message.
            if(list.size() == 1) {
                Util.set(newIn, list.get(0), "beforeSum");
                if(list.get(0).doubleValue() == 0) {
                    Message m = new Message(MessageFormat.format("Для платежа с кодом {0} предшествующая сумма платежа = 0.", code), 0);
                    common.getMessages().add(m);
                }
            }
            else {
                // Two or more matches set nothing, for example two earlier payments with the same
                // mode and feature codes. The message asks the user to enter the sum and
                // recompute.
                Message m = new Message(MessageFormat.format("Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.", code), 0);
                common.getMessages().add(m);
            }
        }
    }
}
