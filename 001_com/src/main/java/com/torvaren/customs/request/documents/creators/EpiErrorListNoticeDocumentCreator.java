package com.torvaren.customs.request.documents.creators;

/**
 * File type 74: the program shows such a document by its header only (see DefaultDocumentCreator).
 */
public class EpiErrorListNoticeDocumentCreator extends DefaultDocumentCreator {
}
