package com.torvaren.customs.request.documents.creators;

import com.torvaren.customs.request.documents.PermissionNoticeDocument;

/**
 * Reads a permission notice (release of the goods, file type 8) (see AbstractDocumentCreator for the form of the XML).
 */
public class PermissionNoticeDocumentCreator extends AbstractDocumentCreator {

	public PermissionNoticeDocument create(String xml) throws Exception {
		return fill(new PermissionNoticeDocument(), parse(xml));
	}
}
