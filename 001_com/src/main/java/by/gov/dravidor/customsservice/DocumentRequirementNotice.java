package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocumentRequirementNotice type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentRequirementNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class DocumentRequirementNotice {

    // FIELD access lets JAXB fill these fields without the setters. Required only affects the
    // schema: a null NoticeInfo is dropped on marshal rather than refused.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentRequirementNoticeInfo noticeInfo;
    // Lax wildcard after NoticeInfo. A root element known to the JAXB context becomes its bound
    // object; anything unrecognised is kept as a DOM Element.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentRequirementNoticeInfo }
     *     
     */
    public DocumentRequirementNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentRequirementNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentRequirementNoticeInfo value) {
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
