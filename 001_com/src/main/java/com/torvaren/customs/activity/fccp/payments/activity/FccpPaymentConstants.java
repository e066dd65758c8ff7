/*
 * Shared names for FCCP payments, including the payment type name.
 */
package com.torvaren.customs.activity.fccp.payments.activity;

public interface FccpPaymentConstants {
	public final String EXTRA_CHARGE_RUB = "TotalCorrectedCost";
	public final String FCCP_PAYMENT_TYPE_NAME = "TcFccpPayment";
}
