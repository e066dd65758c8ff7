/*
 * Wraps the info of a permission notice and exposes its document ID, permission number, permission
 * date and embedded document body. The body is returned either as an XML string or as a stream.
 * Each getter returns null when the notice, its info or the needed part is missing.
 */
package com.torvaren.customs.activity.imports.soap;

import by.gov.dravidor.customsservice.Document;
import by.gov.dravidor.customsservice.DocumentBody;
import by.gov.dravidor.customsservice.DocumentPermissionNotice;
import by.gov.dravidor.customsservice.DocumentPermissionNoticeInfo;

import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Node;

/**
 * Формируем сообщение с информацией о статусе заявки из документа.
 */
public class DocumentPermissionNoticeHandler {

    private DocumentPermissionNoticeInfo noticeInfo;

    public DocumentPermissionNoticeHandler(DocumentPermissionNotice documentPermissionNotice) {
        if (documentPermissionNotice != null) {
            this.noticeInfo = documentPermissionNotice.getNoticeInfo();
        }
    }

    public String getDocumentId() {
        if (noticeInfo == null) {
            return null;
        }

        String documentId = noticeInfo.getDocumentID();

        // The top-level ID wins, with the nested Document's ID as the fallback; null is returned
        // when both are absent.
        if (documentId == null) {
            Document document = noticeInfo.getDocument();
            if (document != null) {
                documentId = document.getDocumentID();
            }
        }

        return documentId;
    }

    public String getPermissionNumber() {
        if (noticeInfo == null) {
            return null;
        }
        return noticeInfo.getPermissionNumber();
    }

    public Date getDatePermitted() {
        if (noticeInfo != null) {

            XMLGregorianCalendar calendar = noticeInfo.getDatePermitted();

            if (calendar == null) {
                return null;
            }

            // As with the other notices, GMT-3 applies only when the XML date has no offset.
            return calendar.toGregorianCalendar(TimeZone.getTimeZone("GMT-3"), null, null).getTime();
        }
        return null;
    }

    public String getDocumentBody() {
        if (noticeInfo == null) {
            return null;
        }

        Document document = noticeInfo.getDocument();
        if (document == null) {
            return null;
        }

        DocumentBody documentBody = document.getDocumentBody();

        // The content returned by getAny must be a DOM Node for this cast to succeed.
        return XmlUtil.toXML((Node) documentBody.getAny(), false);
    }

    public InputStream getDocumentBodyStream() {
        if (noticeInfo == null) {
            return null;
        }

        Document document = noticeInfo.getDocument();
        if (document == null) {
            return null;
        }

        DocumentBody documentBody = document.getDocumentBody();

        // Uses the same Node as getDocumentBody but returns it through XmlUtil.toStream instead of
        // as text.
        return XmlUtil.toStream((Node) documentBody.getAny());
    }
}
