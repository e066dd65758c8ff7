/*
 * Holds the data for the "ptdPayments" view: a ptdNumber, an amount kept as text, and lists of
 * HouseWaybillDetails and FactPaymentDetails entries.
 */
package com.torvaren.customs.request.documents;

import java.util.List;

public class DocPaymentExress extends AbstractDocument{
	
	@Override
	public String getView() {
		return "ptdPayments";
	}

	private String ptdNumber;
	/**
	 * The setters store the caller's lists themselves, so later changes to those lists show
	 * through this document.
	 */
	private List<HouseWaybillDetails> houseWaybills;

	private String caPaymentNAmount;
	private List<FactPaymentDetails> factPayments;

	public List<HouseWaybillDetails> getHouseWaybills() {
		return houseWaybills;
	}

	public void setHouseWaybills(List<HouseWaybillDetails> houseWaybills) {
		this.houseWaybills = houseWaybills;
	}

	public String getPtdNumber() {
		return ptdNumber;
	}

	public void setPtdNumber(String ptdNumber) {
		this.ptdNumber = ptdNumber;
	}

	public String getCaPaymentNAmount() {
		return caPaymentNAmount;
	}

	public void setCaPaymentNAmount(String caPaymentNAmount) {
		this.caPaymentNAmount = caPaymentNAmount;
	}

	public List<FactPaymentDetails> getFactPayments() {
		return factPayments;
	}

	public void setFactPayments(List<FactPaymentDetails> factPayments) {
		this.factPayments = factPayments;
	}
	
}
