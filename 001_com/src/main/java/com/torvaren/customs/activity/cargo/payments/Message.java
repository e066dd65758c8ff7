package com.torvaren.customs.activity.cargo.payments;

/**
 * A message for the user from the payment calculation (collected in CommonPayment) or from the
 * loading of exchange and refinancing rates. The level is 0 for a remark, 1 for an error and 2
 * for a success report; it is kept with the text but nothing reads it.
 */
public class Message {

	private final String message;

	private final int level;

	public Message(String message, int level) {
		this.message = message;
		this.level = level;
	}

	public String getMessage() {
		return message;
	}
}
