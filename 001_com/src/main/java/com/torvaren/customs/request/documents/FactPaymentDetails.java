/*
 * Plain value holder for one payment entry; it does not extend AbstractDocument and appears as an
 * element of DocPaymentExress.factPayments. All nine fields are Strings with plain getters and
 * setters, so amounts, dates and codes are stored unparsed and unchecked.
 */
package com.torvaren.customs.request.documents;

public class FactPaymentDetails {
	
	private String customsTaxModeCode;
	/**
	 * The amount is text, so summing or comparing entries needs parsing by the caller.
	 */
	private String caPaymentNAmount;
	private String currencyCode;	
	
	private String docId;
	/**
	 * The payment date is a String here, while other documents in this package use java.util.Date.
	 */
	private String paymentDate;
	private String customsTaxPaymentMethodCode;
	/**
	 * Stored as given; no link to personId is kept by this class.
	 */
	private String taxPayerId;
	private String personId;
	private String objectOrdinalId;
	
	public String getCustomsTaxModeCode() {
		return customsTaxModeCode;
	}
	public void setCustomsTaxModeCode(String customsTaxModeCode) {
		this.customsTaxModeCode = customsTaxModeCode;
	}
	public String getCaPaymentNAmount() {
		return caPaymentNAmount;
	}
	public void setCaPaymentNAmount(String caPaymentNAmount) {
		this.caPaymentNAmount = caPaymentNAmount;
	}
	public String getCurrencyCode() {
		return currencyCode;
	}
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
	public String getDocId() {
		return docId;
	}
	public void setDocId(String docId) {
		this.docId = docId;
	}
	public String getPaymentDate() {
		return paymentDate;
	}
	public void setPaymentDate(String paymentDate) {
		this.paymentDate = paymentDate;
	}
	public String getCustomsTaxPaymentMethodCode() {
		return customsTaxPaymentMethodCode;
	}
	public void setCustomsTaxPaymentMethodCode(String customsTaxPaymentMethodCode) {
		this.customsTaxPaymentMethodCode = customsTaxPaymentMethodCode;
	}
	public String getTaxPayerId() {
		return taxPayerId;
	}
	public void setTaxPayerId(String taxPayerId) {
		this.taxPayerId = taxPayerId;
	}
	public String getPersonId() {
		return personId;
	}
	public void setPersonId(String personId) {
		this.personId = personId;
	}
	public String getObjectOrdinalId() {
		return objectOrdinalId;
	}
	public void setObjectOrdinalId(String objectOrdinalId) {
		this.objectOrdinalId = objectOrdinalId;
	}
	
	

}
