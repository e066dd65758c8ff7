package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by field with no root element annotation, so it needs a parent element or a JAXBElement to
 * be marshalled. Output order is NoticeInfo, then the extra element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentCancellationRefusalNotice", propOrder = { "noticeInfo", "any" })
public class DocumentCancellationRefusalNotice {

    // required is not checked at runtime. A null notice info produces no element.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentCancellationRefusalNoticeInfo noticeInfo;
    // Holds at most one trailing element. With lax, known names unmarshal to their class and
    // others remain DOM Elements.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentCancellationRefusalNoticeInfo }
     *     
     */
    public DocumentCancellationRefusalNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentCancellationRefusalNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentCancellationRefusalNoticeInfo value) {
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
