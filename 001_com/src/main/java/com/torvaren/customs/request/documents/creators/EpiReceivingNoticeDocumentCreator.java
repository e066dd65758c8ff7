package com.torvaren.customs.request.documents.creators;

/**
 * File type 78: the program shows such a document by its header only (see DefaultDocumentCreator).
 */
public class EpiReceivingNoticeDocumentCreator extends DefaultDocumentCreator {
}
