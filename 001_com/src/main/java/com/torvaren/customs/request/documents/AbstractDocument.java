package com.torvaren.customs.request.documents;

/**
 * A document that the customs server sent for a request (a notice, a decision ...): the request
 * and the link (file) it came in, and the view that shows it.
 */
public abstract class AbstractDocument {

	private Long rqId;
	private Long lnId;
	private Long lnType;
	private String lnName;

	/** The name of the view that shows this kind of document. */
	public abstract String getView();

	public Long getRqId() {
		return rqId;
	}

	public void setRqId(Long rqId) {
		this.rqId = rqId;
	}

	public Long getLnId() {
		return lnId;
	}

	public void setLnId(Long lnId) {
		this.lnId = lnId;
	}

	public Long getLnType() {
		return lnType;
	}

	public void setLnType(Long lnType) {
		this.lnType = lnType;
	}

	public String getLnName() {
		return lnName;
	}

	public void setLnName(String lnName) {
		this.lnName = lnName;
	}
}
