package com.torvaren.customs.no.tariff;

import java.util.ArrayList;
import java.util.List;

/**
 * A zero rate (non-tariff) list that applies to a ware: its code (NOTARIFFLIST.code), the name of
 * the ware in the list, the document groups that confirm it, and whether the documents of one of
 * the groups are presented (ValidateNoTariffAll).
 */
public class NoTariffList {

	private final String code;

	private final String name;

	private final List<Group> groups = new ArrayList<Group>();

	private boolean documentsPresented;

	public NoTariffList(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public boolean isDocumentsPresented() {
		return documentsPresented;
	}

	public void setDocumentsPresented(boolean documentsPresented) {
		this.documentsPresented = documentsPresented;
	}
}
