package com.torvaren.customs.no.tariff;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of documents of a zero rate list: the rate applies when every document of one of the
 * groups of the list is presented.
 */
public class Group {

	private final List<RegistrationDoc> registrationDocs = new ArrayList<RegistrationDoc>();

	private final List<AdditionalDocReg> additionalDocRegs = new ArrayList<AdditionalDocReg>();

	public List<RegistrationDoc> getRegistrationDocs() {
		return registrationDocs;
	}

	public List<AdditionalDocReg> getAdditionalDocRegs() {
		return additionalDocRegs;
	}
}
