/*
 * Holds a correction notice for the "documentCorrectionNotice" view. Every field, the three dates
 * included, is a String, so no date parsing or format check happens here and any text passed to a
 * setter is kept as is.
 */
package com.torvaren.customs.request.documents;

public class DocumentCorrectionNotice extends AbstractDocument {

	private String documentId;
	/**
	 * Registration, limit and correction dates are plain text, unlike the Date fields of the other
	 * notices in this package.
	 */
	private String dateRegistered;
	private String registrationNumber;
	private String dateLimit;
	private String dateCorrected;

	public String getView() {
		return "documentCorrectionNotice";
	}
	
	public String getDateCorrected() {
		return dateCorrected;
	}

	public void setDateCorrected(String dateCorrected) {
		this.dateCorrected = dateCorrected;
	}

	public String getRegistrationNumber() {
		return registrationNumber;
	}

	public void setRegistrationNumber(String registrationNumber) {
		this.registrationNumber = registrationNumber;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getDateLimit() {
		return dateLimit;
	}

	public void setDateLimit(String dateLimit) {
		this.dateLimit = dateLimit;
	}

	public String getDateRegistered() {
		return dateRegistered;
	}

	public void setDateRegistered(String dateRegistered) {
		this.dateRegistered = dateRegistered;
	}
}
