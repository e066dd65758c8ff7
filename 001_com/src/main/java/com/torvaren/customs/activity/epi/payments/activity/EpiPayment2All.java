/*
 * Uses the inherited Payment2All behaviour with EpiCustomPaymentsCalculation as the payment
 * instance name.
 */
package com.torvaren.customs.activity.epi.payments.activity;

/**
 * Payment2All for EpiCustomPaymentsCalculation payments.
 */
public class EpiPayment2All extends Payment2All {
    @Override
    public String getPaymentInstanceName() {
        return "EpiCustomPaymentsCalculation";
    }
}
