/*
 * Notice body returning a single archived document: NoticeInfo, which is required, comes first,
 * then at most one open element.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDocumentNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class ArchiveDocumentNotice {

    @XmlElement(name = "NoticeInfo", required = true)
    protected ArchiveDocumentNoticeInfo noticeInfo;
    
    // Lax any: elements JAXB knows become their classes, others become DOM Elements.
    @XmlAnyElement(lax = true)
    protected Object any;

    public ArchiveDocumentNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    public void setNoticeInfo(ArchiveDocumentNoticeInfo value) {
        this.noticeInfo = value;
    }

    public Object getAny() {
        return any;
    }

    public void setAny(Object value) {
        this.any = value;
    }
}
