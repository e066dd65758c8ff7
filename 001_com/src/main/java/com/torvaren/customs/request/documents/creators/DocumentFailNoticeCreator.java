package com.torvaren.customs.request.documents.creators;

import com.torvaren.customs.request.documents.DocumentFailNotice;

/**
 * Reads a notice of an error in the documents (file type 51) (see AbstractDocumentCreator for the form of the XML).
 */
public class DocumentFailNoticeCreator extends AbstractDocumentCreator {

	public DocumentFailNotice create(String xml) throws Exception {
		return fill(new DocumentFailNotice(), parse(xml));
	}
}
