package com.torvaren.customs.request.documents;

import java.util.Date;

/**
 * Holds a permission notice for the "permissionNotice" view, grouping permit data, registration
 * data, delivery terms, a correction and the start and end customs posts. Date fields are
 * java.util.Date and the getters return the stored objects, so changes by a caller show up in the
 * document. Codes, numbers and the stamp count are Strings and are stored unchecked.
 */
public class PermissionNoticeDocument extends AbstractDocument{
	
	public String getView() {
		return "permissionNotice";
	}
	
	/**
	 * Permit group: number, date and lnp text, set independently of the registration group below.
	 */
	private String permNumber;
	private Date permDate;
	private String permLnp;
	
	/**
	 * Registration group with the same three-part shape as the permit group.
	 */
	private String regNumber;
	private Date regDate;
	private String regLnp;
	
	/**
	 * Delivery terms: deadline as a Date, the customs code and stamp number as text.
	 */
	private Date deliveryDateLimit;
	private String deliveryCustomsCode;
	private String deliveryStampNumber;
	/**
	 * Kept as text, so a count needs parsing before arithmetic.
	 */
	private String deliveryStampCount;	// плановое количество пломб
	private String customsCode;
	/**
	 * Correction pair: date and free text, each set separately, so either may be null.
	 */
	private Date corrDate;
	private String corrText;
	
	private String startCustomsPoint;	// начальный таможенный пост
	private String endCustomsPoint;		// конечный таможенный пост
	
	/**
	 * Delivery outcome as free text; no state is derived from it here.
	 */
	private String deliveryResult;
	
	public String getPermNumber() {
		return permNumber;
	}
	public void setPermNumber(String permNumber) {
		this.permNumber = permNumber;
	}
	public Date getPermDate() {
		return permDate;
	}
	public void setPermDate(Date permDate) {
		this.permDate = permDate;
	}
	public String getPermLnp() {
		return permLnp;
	}
	public void setPermLnp(String permLnp) {
		this.permLnp = permLnp;
	}
	public String getRegNumber() {
		return regNumber;
	}
	public void setRegNumber(String regNumber) {
		this.regNumber = regNumber;
	}
	public Date getRegDate() {
		return regDate;
	}
	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}
	public String getRegLnp() {
		return regLnp;
	}
	public void setRegLnp(String regLnp) {
		this.regLnp = regLnp;
	}
	public Date getDeliveryDateLimit() {
		return deliveryDateLimit;
	}
	public void setDeliveryDateLimit(Date deliveryDateLimit) {
		this.deliveryDateLimit = deliveryDateLimit;
	}
	public String getDeliveryCustomsCode() {
		return deliveryCustomsCode;
	}
	public void setDeliveryCustomsCode(String deliveryCustomsCode) {
		this.deliveryCustomsCode = deliveryCustomsCode;
	}
	public String getDeliveryStampNumber() {
		return deliveryStampNumber;
	}
	public void setDeliveryStampNumber(String deliveryStampNumber) {
		this.deliveryStampNumber = deliveryStampNumber;
	}
	public String getDeliveryResult() {
		return deliveryResult;
	}
	public void setDeliveryResult(String deliveryResult) {
		this.deliveryResult = deliveryResult;
	}
	
	public Date getCorrDate() {
		return corrDate;
	}
	public void setCorrDate(Date corrDate) {
		this.corrDate = corrDate;
	}
	public String getCorrText() {
		return corrText;
	}
	public void setCorrText(String corrText) {
		this.corrText = corrText;
	}
	public String getDeliveryStampCount() {
		return deliveryStampCount;
	}

	public void setDeliveryStampCount(String deliveryStampCount) {
		this.deliveryStampCount = deliveryStampCount;
	}

	public String getCustomsCode() {
		return customsCode;
	}
	public void setCustomsCode(String customsCode) {
		this.customsCode = customsCode;
	}
	public String getStartCustomsPoint() {
		return startCustomsPoint;
	}
	public void setStartCustomsPoint(String startCustomsPoint) {
		this.startCustomsPoint = startCustomsPoint;
	}
	public String getEndCustomsPoint() {
		return endCustomsPoint;
	}
	public void setEndCustomsPoint(String endCustomsPoint) {
		this.endCustomsPoint = endCustomsPoint;
	}
}
