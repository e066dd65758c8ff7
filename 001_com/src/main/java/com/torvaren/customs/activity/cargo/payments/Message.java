package com.torvaren.customs.activity.cargo.payments;

/**
 * A message of the payment calculation, collected in CommonPayment and shown to the user. The
 * level is 0, 1 or 2 (see the callers).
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
