package com.torvaren.customs.no.tariff;

import java.util.Collection;
import java.util.Date;

import org.configurator.Instance;

/**
 * Query and result of the zero rate (non-tariff) check of one ware: the nomenclature code, the
 * date, the kind and type codes of the declaration and the declaration types of its kind are set;
 * activity.Refresh fills the declaration type with its lists.
 */
public class NoTariffObject {

	private Date date;

	private String nomenclature;

	private String currentKindCode;

	private String currentTypeCode;

	private Collection<Instance> types;

	private DeclarationType type;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getNomenclature() {
		return nomenclature;
	}

	public void setNomenclature(String nomenclature) {
		this.nomenclature = nomenclature;
	}

	public void setCurrentKindCode(String currentKindCode) {
		this.currentKindCode = currentKindCode;
	}

	public String getCurrentTypeCode() {
		return currentTypeCode;
	}

	public void setCurrentTypeCode(String currentTypeCode) {
		this.currentTypeCode = currentTypeCode;
	}

	public void setTypes(Collection<Instance> types) {
		this.types = types;
	}

	/**
	 * The declaration type of currentTypeCode with its lists; null before Refresh.
	 */
	public DeclarationType getType() {
		return type;
	}

	public void setType(DeclarationType type) {
		this.type = type;
	}
}
