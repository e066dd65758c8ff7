package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocumentRejectionNotice type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentRejectionNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class DocumentRejectionNotice {

    // FIELD access means JAXB sets these fields without calling the setters. Required only shapes
    // the schema, so a null NoticeInfo is silently omitted on marshal.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentRejectionNoticeInfo noticeInfo;
    // Lax wildcard after NoticeInfo. An element known to the context becomes its bound object; any
    // other element becomes a DOM Element.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentRejectionNoticeInfo }
     *     
     */
    public DocumentRejectionNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentRejectionNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentRejectionNoticeInfo value) {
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
