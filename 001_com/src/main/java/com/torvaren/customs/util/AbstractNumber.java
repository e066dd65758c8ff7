package com.torvaren.customs.util;

/**
 * Base of the activities that number documents.
 */
public abstract class AbstractNumber {

	/**
	 * The number as the six-digit last part of a registration number: padded with leading zeros,
	 * and only its last six digits when it is longer.
	 */
	protected String zeroes(String number) {
		StringBuilder b = new StringBuilder(number);
		while (b.length() < 6) {
			b.insert(0, '0');
		}
		return b.substring(b.length() - 6);
	}
}
