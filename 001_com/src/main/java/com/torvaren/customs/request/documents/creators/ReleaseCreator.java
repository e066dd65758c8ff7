package com.torvaren.customs.request.documents.creators;

/**
 * File type 30: the program shows such a document by its header only (see DefaultDocumentCreator).
 */
public class ReleaseCreator extends DefaultDocumentCreator {
}
