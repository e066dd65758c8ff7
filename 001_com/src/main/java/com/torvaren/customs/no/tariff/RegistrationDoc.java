package com.torvaren.customs.no.tariff;

/**
 * A document (by its code in box 44) that must be presented for a zero rate.
 */
public class RegistrationDoc {

	private final String code;

	public RegistrationDoc(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
