/*
 * Names shared by these activities: the payment type name and the ware total field.
 */
package com.torvaren.customs.activity.tcfccp.payments.activity;

public interface TcFccpPaymentConstants {

	static final String TCFCCP_PAYMENT_TYPE_NAME = "TcFccpPayment";

	static final String EXTRA_CHARGE_RUB = "TotalCorrectedCost";
}
