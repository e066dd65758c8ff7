package com.torvaren.customs.request.documents.creators;

/**
 * File type 2: the program shows such a document by its header only (see DefaultDocumentCreator).
 */
public class RejectionNoticeDocumentCreator extends DefaultDocumentCreator {
}
