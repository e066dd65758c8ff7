/*
 * Wraps the info of an acceptance notice and exposes its document ID, acceptance number and
 * acceptance date. Each getter returns null when the notice, its info or the value is missing.
 */
package com.torvaren.customs.activity.imports.soap;

import by.gov.dravidor.customsservice.DocumentAcceptanceNotice;
import by.gov.dravidor.customsservice.DocumentAcceptanceNoticeInfo;

import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Формируем сообщение с информацией о статусе заявки из документа.
 */
public class DocumentAcceptanceNoticeHandler {

    private DocumentAcceptanceNoticeInfo noticeInfo;

    public DocumentAcceptanceNoticeHandler(DocumentAcceptanceNotice documentAcceptanceNotice) {
        if (documentAcceptanceNotice != null) {
            this.noticeInfo = documentAcceptanceNotice.getNoticeInfo();
        }
    }

    public String getDocumentId() {
        if (noticeInfo == null) {
            return null;
        }
        return noticeInfo.getDocumentID();
    }

    public String getAcceptanceNumber() {
        if (noticeInfo == null) {
            return null;
        }
        return noticeInfo.getAcceptanceNumber();
    }

    public Date getDateAccepted() {
        if (noticeInfo != null) {

            XMLGregorianCalendar calendar = noticeInfo.getDateAccepted();

            if (calendar == null) {
                return null;
            }
            // GMT-3 is used only when the XML value carries no offset of its own. A null locale
            // means the default locale, and null defaults means no fields are filled in.
            return calendar.toGregorianCalendar(TimeZone.getTimeZone("GMT-3"), null, null).getTime();
        }
        return null;
    }
}
