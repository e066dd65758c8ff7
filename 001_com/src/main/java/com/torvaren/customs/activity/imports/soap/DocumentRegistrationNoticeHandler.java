/*
 * Wraps the info of a registration notice and exposes its document ID, registration number and
 * registration date. Each getter returns null when the notice, its info or the value is missing.
 */
package com.torvaren.customs.activity.imports.soap;

import by.gov.dravidor.customsservice.DocumentRegistrationNotice;
import by.gov.dravidor.customsservice.DocumentRegistrationNoticeInfo;

import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Формируем сообщение с информацией о статусе заявки из документа.
 */
public class DocumentRegistrationNoticeHandler {

    private DocumentRegistrationNoticeInfo noticeInfo;

    /**
     * A null notice leaves noticeInfo null, and every getter checks for that first.
     */
    public DocumentRegistrationNoticeHandler(DocumentRegistrationNotice documentRegistrationNotice) {
        if (documentRegistrationNotice != null) {
            this.noticeInfo = documentRegistrationNotice.getNoticeInfo();
        }
    }

    public String getDocumentId() {
        if (noticeInfo == null) {
            return null;
        }
        return noticeInfo.getDocumentID();
    }

    public String getRegistrationNumber() {
        if (noticeInfo == null) {
            return null;
        }
        return noticeInfo.getRegistrationNumber();
    }

    public Date getDateRegistered() {
        if (noticeInfo != null) {
            XMLGregorianCalendar calendar = noticeInfo.getDateRegistered();

            if (calendar == null) {
                return null;
            }
            // GMT-3 is only the fallback zone for a date without its own offset; the result is an
            // absolute Date.
            return calendar.toGregorianCalendar(TimeZone.getTimeZone("GMT-3"), null, null).getTime();
        }
        return null;
    }
}
