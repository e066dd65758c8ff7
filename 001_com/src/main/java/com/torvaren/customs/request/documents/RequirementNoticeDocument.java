/*
 * Holds a requirement notice for the "requirementNotice" view: issue date, deadline, text and id.
 */
package com.torvaren.customs.request.documents;

import java.util.Date;

public class RequirementNoticeDocument extends AbstractDocument{
	
	public String getView() {
		return "requirementNotice";
	}
	
	/**
	 * Both dates are java.util.Date returned by reference, so editing a returned value edits this
	 * notice.
	 */
	private Date requirementDate;
	private Date requirementDateLimit;
	private String requirementText;
	/**
	 * The id is text and not checked for uniqueness here.
	 */
	private String requirementId;
	
	public Date getRequirementDate() {
		return requirementDate;
	}
	public void setRequirementDate(Date requirementDate) {
		this.requirementDate = requirementDate;
	}
	public Date getRequirementDateLimit() {
		return requirementDateLimit;
	}
	public void setRequirementDateLimit(Date requirementDateLimit) {
		this.requirementDateLimit = requirementDateLimit;
	}
	public String getRequirementText() {
		return requirementText;
	}
	public void setRequirementText(String requirementText) {
		this.requirementText = requirementText;
	}
	public String getRequirementId() {
		return requirementId;
	}
	public void setRequirementId(String requirementId) {
		this.requirementId = requirementId;
	}
}
