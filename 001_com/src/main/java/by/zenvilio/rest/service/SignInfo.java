/*
 * Carries the inputs of SendDocServiceImpl.send: the document body, the file GUID that ends the
 * request path, the optional PTO code and DT GUID sent as query parameters, the remark, and the
 * ncesGuid sent as the UserId header.
 */
package by.zenvilio.rest.service;

public class SignInfo {

	private String xml;

	private String fileGuid;

	private String ptoCode;

	private String ncesGuid;

	private String remark;

	private String dtGuid;

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getFileGuid() {
		return fileGuid;
	}

	public void setFileGuid(String fileGuid) {
		this.fileGuid = fileGuid;
	}

	public String getPtoCode() {
		return ptoCode;
	}

	public void setPtoCode(String ptoCode) {
		this.ptoCode = ptoCode;
	}

	public String getNcesGuid() {
		return ncesGuid;
	}

	public void setNcesGuid(String ncesGuid) {
		this.ncesGuid = ncesGuid;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getDtGuid() {
		return dtGuid;
	}

	public void setDtGuid(String dtGuid) {
		this.dtGuid = dtGuid;
	}

}
