package com.torvaren.customs.activity.cargo.payments;

/**
 * Common marker of the payment classes and of the controls and activities that work with them.
 * The constants of each declaration kind live in its own interface (FccpPaymentConstants,
 * TcFccpPaymentConstants, ...).
 */
public interface PaymentConstants {
}
