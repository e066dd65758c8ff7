package com.torvaren.customs.no.tariff;

import java.util.ArrayList;
import java.util.List;

/**
 * A declaration type (DeclarationTypeClassifier code) with the zero rate lists that apply to a
 * ware declared with it.
 */
public class DeclarationType {

	private final String code;

	private final List<NoTariffList> noTariffList = new ArrayList<NoTariffList>();

	public DeclarationType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public List<NoTariffList> getNoTariffList() {
		return noTariffList;
	}
}
