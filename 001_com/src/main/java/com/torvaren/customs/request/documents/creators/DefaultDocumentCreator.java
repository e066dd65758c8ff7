package com.torvaren.customs.request.documents.creators;

import com.torvaren.customs.request.documents.AbstractDocument;
import com.torvaren.customs.request.documents.DefaultDocument;

/**
 * A kind of document whose content the program does not show: the document is its header only
 * (request, file and file type, set by the caller).
 */
public class DefaultDocumentCreator extends AbstractDocumentCreator {

	public AbstractDocument create(String xml) throws Exception {
		return new DefaultDocument();
	}
}
