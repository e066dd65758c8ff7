package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by field with no root element annotation, so it is marshalled only through a parent
 * element or a JAXBElement. NoticeInfo comes first, then the extra element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentCancellationNotice", propOrder = { "noticeInfo", "any" })
public class DocumentCancellationNotice {

    // required only affects a generated schema. A null notice info is omitted rather than
    // rejected.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentCancellationNoticeInfo noticeInfo;
    // Holds at most one extra element. With lax, known names become bound objects and unknown ones
    // stay DOM Elements.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentCancellationNoticeInfo }
     *     
     */
    public DocumentCancellationNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentCancellationNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentCancellationNoticeInfo value) {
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
