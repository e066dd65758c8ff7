package com.torvaren.customs.activity.cargo.payments.activity;

/**
 * Helper interface that gives the name of the payment instance type
 */
public interface PaymentInstance {

	/**
	 * Passed to CommonPayment.setPaymentTypeName before InitializerII runs.
	 */
	String getPaymentInstanceName();
}
