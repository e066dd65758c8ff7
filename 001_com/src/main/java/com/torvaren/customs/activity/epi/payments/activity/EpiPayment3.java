/*
 * Uses the inherited ParrentPayment3 behaviour with EpiCustomPaymentsCalculation as the payment
 * instance name.
 */
package com.torvaren.customs.activity.epi.payments.activity;

/**
 * ParrentPayment3 for EpiCustomPaymentsCalculation payments.
 */
public class EpiPayment3 extends ParrentPayment3 {
    @Override
    public String getPaymentInstanceName() {
        return "EpiCustomPaymentsCalculation";
    }
}
