/*
 * Supplies "ECCustomPaymentsCalculation" as the payment instance name to the inherited Payment2All
 * logic.
 */
package com.torvaren.customs.activity.ec.payments.activity;

public class EcPayment2All extends Payment2All {

    @Override
    public String getPaymentInstanceName() {
        return "ECCustomPaymentsCalculation";
    }

}
