package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocumentRegistrationNotice type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentRegistrationNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class DocumentRegistrationNotice {

    // Fields are read and written directly (FIELD access), so setter logic never runs during
    // unmarshalling. A null NoticeInfo is omitted on marshal; required is not enforced here.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentRegistrationNoticeInfo noticeInfo;
    // Lax wildcard after NoticeInfo. Elements known to the JAXB context become bound objects;
    // unknown ones are kept as DOM Element instances.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentRegistrationNoticeInfo }
     *     
     */
    public DocumentRegistrationNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentRegistrationNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentRegistrationNoticeInfo value) {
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
