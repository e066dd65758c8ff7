package com.torvaren.customs.request.documents.creators;

import com.torvaren.customs.request.documents.IntermediateSolution;

/**
 * Reads an intermediate decision (file type 23) (see AbstractDocumentCreator for the form of the XML).
 */
public class IntermediateSolutionDocumentCreator extends AbstractDocumentCreator {

	public IntermediateSolution create(String xml) throws Exception {
		return fill(new IntermediateSolution(), parse(xml));
	}
}
