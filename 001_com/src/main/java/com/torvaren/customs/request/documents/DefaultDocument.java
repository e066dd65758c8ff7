package com.torvaren.customs.request.documents;

import java.util.Date;

/**
 * A document shown only by its header: the request, the name of the file type and the date the
 * request was filed. Used while customs has sent nothing yet, and for kinds of documents whose
 * content the program does not show.
 */
public class DefaultDocument extends AbstractDocument {

	private Date rqDateOf;

	public String getView() {
		return "defaultDocument";
	}

	public Date getRqDateOf() {
		return rqDateOf;
	}

	public void setRqDateOf(Date rqDateOf) {
		this.rqDateOf = rqDateOf;
	}
}
