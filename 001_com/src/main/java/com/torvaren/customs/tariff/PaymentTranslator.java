package com.torvaren.customs.tariff;

/**
 * Marker of the objects that carry the tariff look-ups of a payment calculation (payment types,
 * currencies and units found for a declaration; see CommonPayment). It declares no methods.
 */
public interface PaymentTranslator {
}
