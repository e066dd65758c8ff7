package com.torvaren.customs.no.tariff;

import java.util.Date;
import java.util.List;

/**
 * The bans and limits of one ware (ValidateBansAndLimits): its nomenclature code on a date, the
 * names of the documents that establish the non-tariff measures for it, and the kinds of wares
 * they name.
 */
public class BansAndLimits {

	private Date date;

	private String nomenclatureCode;

	private String requirements;

	private List<String> wareKind;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getNomenclatureCode() {
		return nomenclatureCode;
	}

	public void setNomenclatureCode(String nomenclatureCode) {
		this.nomenclatureCode = nomenclatureCode;
	}

	/**
	 * The names of the documents, each followed by a comma.
	 */
	public String getRequirements() {
		return requirements;
	}

	public void setRequirements(String requirements) {
		this.requirements = requirements;
	}

	public List<String> getWareKind() {
		return wareKind;
	}

	public void setWareKind(List<String> wareKind) {
		this.wareKind = wareKind;
	}
}
