package com.torvaren.customs.request.documents.creators;

/**
 * File type 7: the program shows such a document by its header only (see DefaultDocumentCreator).
 */
public class RefusalNoticeDocumentCreator extends DefaultDocumentCreator {
}
