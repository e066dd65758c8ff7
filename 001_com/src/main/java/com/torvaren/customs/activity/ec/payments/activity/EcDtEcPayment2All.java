/*
 * Computes a fee record for each ware of a declaration whose customs cost or gross weight exceeds
 * a threshold, and attaches that record to both the ware and its individual waybill. process
 * copies the parent context's "_form" into this context and takes the CommonPayment held under
 * "_payments_" (EcPayment stores one there). It then hands the declaration instance to compute.
 * compute walks every waybill and ware, and at the end makes sure the CommonPayment has a
 * CustomerPayments, built around the last ware it visited.
 */
package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;

public class EcDtEcPayment2All implements Activity {
        
    /**
     * Cost threshold in euros; compute converts it with the declaration's euro exchange rate, so a
     * rate of 3.0 gives a threshold of 66.
     */
    private final BigDecimal limitOfCurrencyAmount = new BigDecimal(22);
    private final BigDecimal limitWeight = new BigDecimal(10);
    /**
     * Applied as a percentage of the cost excess (multiplied by 0.01), whereas fixedRateForWeight
     * is multiplied by the weight excess and the euro rate.
     */
    private final BigDecimal fixedRateForCost = new BigDecimal(15);
    private final BigDecimal fixedRateForWeight = new BigDecimal(2);
    
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        Form form = (Form) ctx.getParent().getSessionObject("_form");
        ctx.putSessionObject("_form", form);
        CommonPayment payment = (CommonPayment) ctx.getSessionObject("_payments_");
        Instance declaration = form.getInstance();
        compute(declaration, payment);
    }
    
    private void compute(Instance declaration, CommonPayment payment) {
        // Without a euro rate no threshold can be derived, so the CustomerPayments is replaced by
        // one with no ware and nothing is calculated.
        Double euroExchangeRate = (Double) Util.get(declaration, "currencyExchangeEUR.currency");
        if(euroExchangeRate == null){
            payment.setCustomerPayments(new CustomerPayments(null));
            return;
        }
        // Converting the Double through its string keeps the decimal digits as printed, so 3.0
        // becomes exactly 3.0 rather than a binary expansion.
        BigDecimal limitCost = limitOfCurrencyAmount.multiply(new BigDecimal(euroExchangeRate.toString()));
        TypeFactory factory = TypeFactory.newInstance();
        BigDecimal zero = BigDecimal.ZERO;
        Instance lastWare = null;
        
        Collection<Instance> individualWaybills = Util.getCollection(declaration, "individualWaybill");
        if(individualWaybills != null && !individualWaybills.isEmpty()){
            for(Instance waybill : individualWaybills){
                Collection<Instance> wares = Util.getCollection(waybill, "wares");
                if(wares != null && !wares.isEmpty()){
                    for(Instance ware : wares){
                        // Recorded before the null checks, so a ware lacking cost or weight can
                        // still end up as the last ware.
                        lastWare = ware;
                        Double customCost = (Double)Util.get(ware, "customCost");
                        if(customCost == null) continue;
                        Double grossWeight = (Double)Util.get(ware, "grossWeight");
                        if(grossWeight == null) continue;
                        // Either base may be negative; a ware is charged only when at least one of
                        // them is above zero.
                        BigDecimal baseFromCost = new BigDecimal(customCost.toString()).subtract(limitCost).setScale(2, BigDecimal.ROUND_HALF_UP);
                        BigDecimal baseFromWeight = new BigDecimal(grossWeight.toString()).subtract(limitWeight).setScale(2, BigDecimal.ROUND_HALF_UP);
                        
                        if(baseFromCost.compareTo(zero) > 0 || baseFromWeight.compareTo(zero) > 0){
                            BigDecimal paymentSumFromCost = baseFromCost.multiply(fixedRateForCost).multiply(new BigDecimal("0.01")).setScale(2, BigDecimal.ROUND_HALF_UP);
                            BigDecimal paymentSumFromWeight = baseFromWeight.multiply(fixedRateForWeight).multiply(new BigDecimal(euroExchangeRate.toString())).setScale(2, BigDecimal.ROUND_HALF_UP);
                            
                            Collection<Instance> paymentsFromWare = Util.getCollection(ware, "payments");
                            Collection<Instance> paymentsFromIndividualWaybill = Util.getCollection(waybill, "payments");
                            
                            Instance customPaymentsCalculation = factory.getType("ECCustomPaymentsCalculation").newInstance();
                            Util.set(customPaymentsCalculation, "933", "currency.code");
                            Util.set(customPaymentsCalculation, "933", "PaymentCurrencyCode.code");
                            Util.set(customPaymentsCalculation, "6010", "mode.code");
                            short sortIndex = 1;
                            Util.set(customPaymentsCalculation, sortIndex, "sortIndex");
                            
                            // The larger sum wins, and ties go to cost. Example: rate 3.0, cost
                            // 166 and weight 12 give bases 100.00 and 2.00, and sums 15.00 from
                            // cost and 12.00 from weight, so basis 100.00, rate 15, unit "%" and
                            // sum 15.00 are set. A negative base yields a negative sum, so the
                            // other basis is chosen.
                            if(paymentSumFromCost.compareTo(paymentSumFromWeight) >= 0){
                                Util.set(customPaymentsCalculation, baseFromCost.doubleValue(), "basis");
                                Util.set(customPaymentsCalculation, fixedRateForCost.doubleValue(), "rate");
                                Util.set(customPaymentsCalculation, "%", "unit");
                                Util.set(customPaymentsCalculation, paymentSumFromCost.doubleValue(), "paymentSum");
                            }else{
                                Util.set(customPaymentsCalculation, baseFromWeight.doubleValue(), "basis");
                                Util.set(customPaymentsCalculation, fixedRateForWeight.doubleValue(), "rate");
                                Util.set(customPaymentsCalculation, "ЕВРО", "unit");
                                Util.set(customPaymentsCalculation, paymentSumFromWeight.doubleValue(), "paymentSum");
                            }
                            
                            // The same instance goes into both collections, and neither is cleared
                            // first, so each run adds a new record for every charged ware.
                            paymentsFromWare.add(customPaymentsCalculation);
                            paymentsFromIndividualWaybill.add(customPaymentsCalculation);
                        }
                    }
                }
            }
        }
        
        // An existing CustomerPayments that already has a ware is kept; otherwise it is rebuilt
        // around lastWare, which stays null when no ware was visited.
        CustomerPayments customerPayments = payment.getCustomerPayments();
        if(customerPayments == null || customerPayments.getWare() == null) payment.setCustomerPayments(new CustomerPayments(lastWare));
    }
    
}
