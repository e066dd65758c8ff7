package com.torvaren.customs.no.tariff;

/**
 * An additional document of a group: it refers to a registration document.
 */
public class AdditionalDocReg {

	private final RegistrationDoc registrationDocs;

	public AdditionalDocReg(RegistrationDoc registrationDocs) {
		this.registrationDocs = registrationDocs;
	}

	public RegistrationDoc getRegistrationDocs() {
		return registrationDocs;
	}
}
