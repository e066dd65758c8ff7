/*
 * Holds the names shared by the Kts payment activities.
 */
package com.torvaren.customs.activity.kts.payments.activity;

public interface KtsPaymentConstants {
	
	public String FCCP_PAYMENT_TYPE_NAME ="KDTCustomPaymentsCalculation";
	public String EXTRA_CHARGE_RUB ="TotalCorrectedCost";
	
}
