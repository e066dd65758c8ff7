package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocumentRefusalNotice type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentRefusalNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class DocumentRefusalNotice {

    // FIELD access binds these fields directly, so unmarshalling bypasses the setters. Required
    // affects only the schema; a null NoticeInfo is left out on marshal rather than rejected.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentRefusalNoticeInfo noticeInfo;
    // Lax wildcard following NoticeInfo. A root element known to the context unmarshals to its
    // bound class; anything else is kept as a DOM Element.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentRefusalNoticeInfo }
     *     
     */
    public DocumentRefusalNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentRefusalNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentRefusalNoticeInfo value) {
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
