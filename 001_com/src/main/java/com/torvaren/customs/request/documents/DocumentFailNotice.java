/*
 * Holds a failure notice for the "documentFailNotice" view: a fail date kept as text and the
 * reason text.
 */
package com.torvaren.customs.request.documents;

public class DocumentFailNotice extends AbstractDocument {

	private String dateFail;
	private String failReason;

	
	public String getView() {
		return "documentFailNotice";
	}
	
	public String getDateFail() {
		return dateFail;
	}

	public void setDateFail(String dateFail) {
		this.dateFail = dateFail;
	}

	public String getFailReason() {
		return failReason;
	}

	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	
	
}
