package com.torvaren.customs.request.documents.creators;

import com.torvaren.customs.request.documents.RequirementNoticeDocument;

/**
 * Reads a requirement notice (file type 6) (see AbstractDocumentCreator for the form of the XML).
 */
public class RequirementNoticeDocumentCreator extends AbstractDocumentCreator {

	public RequirementNoticeDocument create(String xml) throws Exception {
		return fill(new RequirementNoticeDocument(), parse(xml));
	}
}
