package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocumentReleaseNotice type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentReleaseNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class DocumentReleaseNotice {

    // FIELD access binds the fields directly, bypassing the setters on unmarshal. Required only
    // marks the schema; a null NoticeInfo is omitted instead of rejected.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentReleaseNoticeInfo noticeInfo;
    // Lax wildcard written after NoticeInfo. Elements known to the context unmarshal to bound
    // objects; any others remain DOM Element values.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentReleaseNoticeInfo }
     *     
     */
    public DocumentReleaseNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentReleaseNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentReleaseNoticeInfo value) {
        this.noticeInfo = value;
    }

    /**
     * Gets the value of the any property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     {@link Element }
     *     
     */
    public Object getAny() {
        return any;
    }

    /**
     * Sets the value of the any property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     {@link Element }
     *     
     */
    public void setAny(Object value) {
        this.any = value;
    }

}
