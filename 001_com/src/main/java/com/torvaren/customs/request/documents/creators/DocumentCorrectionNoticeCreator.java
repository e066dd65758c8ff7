package com.torvaren.customs.request.documents.creators;

import com.torvaren.customs.request.documents.DocumentCorrectionNotice;

/**
 * Reads a notice of the correction of documents (file type 50) (see AbstractDocumentCreator for the form of the XML).
 */
public class DocumentCorrectionNoticeCreator extends AbstractDocumentCreator {

	public DocumentCorrectionNotice create(String xml) throws Exception {
		return fill(new DocumentCorrectionNotice(), parse(xml));
	}
}
