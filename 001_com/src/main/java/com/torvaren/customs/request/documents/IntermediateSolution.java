package com.torvaren.customs.request.documents;

import java.util.Date;

public class IntermediateSolution extends AbstractDocument{

	public String getView() {
		return "intermediateSolution";
	}
	private String resolutionCode;
	/**
	 * Getters return the stored Date objects themselves, so a caller that changes one changes this
	 * document.
	 */
	private Date dateOn;
	private Date dateOff;
	private String reason;
	private String copyrightHolder;
	private String lnp;
	
	public String getResolutionCode() {
		return resolutionCode;
	}
	public void setResolutionCode(String resolutionCode) {
		this.resolutionCode = resolutionCode;
	}
	public Date getDateOn() {
		return dateOn;
	}
	public void setDateOn(Date dateOn) {
		this.dateOn = dateOn;
	}
	public Date getDateOff() {
		return dateOff;
	}
	public void setDateOff(Date dateOff) {
		this.dateOff = dateOff;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getCopyrightHolder() {
		return copyrightHolder;
	}
	public void setCopyrightHolder(String copyrightHolder) {
		this.copyrightHolder = copyrightHolder;
	}
	public String getLnp() {
		return lnp;
	}
	public void setLnp(String lnp) {
		this.lnp = lnp;
	}
}
