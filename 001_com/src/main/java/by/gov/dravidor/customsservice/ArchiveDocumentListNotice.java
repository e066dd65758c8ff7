/*
 * JAXB-bound message body that wraps a required NoticeInfo, carrying an archive's document
 * listing, followed by at most one extra element of any kind; with field access JAXB reads and
 * writes the fields directly, and propOrder writes NoticeInfo before the open element.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDocumentListNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class ArchiveDocumentListNotice {

    @XmlElement(name = "NoticeInfo", required = true)
    protected ArchiveDocumentListNoticeInfo noticeInfo;
    
    // With lax handling, an element whose name JAXB knows unmarshals to its bound class, and any
    // other element is kept as a DOM Element.
    @XmlAnyElement(lax = true)
    protected Object any;

    public ArchiveDocumentListNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    public void setNoticeInfo(ArchiveDocumentListNoticeInfo value) {
        this.noticeInfo = value;
    }

    public Object getAny() {
        return any;
    }

    public void setAny(Object value) {
        this.any = value;
    }
}
