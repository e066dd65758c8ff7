package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by field with no root element annotation, so it is marshalled only inside a parent element
 * or a JAXBElement. Output order is NoticeInfo, then the extra element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentAcceptanceNotice", propOrder = { "noticeInfo", "any" })
public class DocumentAcceptanceNotice {

    // required is not enforced at runtime. A null notice info simply produces no element.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentAcceptanceNoticeInfo noticeInfo;
    // Holds at most one trailing element. Known names are unmarshalled to their bound class and
    // unknown ones stay DOM Elements.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentAcceptanceNoticeInfo }
     *     
     */
    public DocumentAcceptanceNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentAcceptanceNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentAcceptanceNoticeInfo value) {
        this.noticeInfo = value;
    }

    /**
     * Gets the value of the any property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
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
     *     
     */
    public void setAny(Object value) {
        this.any = value;
    }

}
