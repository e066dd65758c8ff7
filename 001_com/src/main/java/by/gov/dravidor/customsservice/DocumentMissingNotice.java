package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by field with no root element annotation, so it needs a parent element or a JAXBElement to
 * be marshalled. NoticeInfo comes first, then the extra element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentMissingNotice", propOrder = { "noticeInfo", "any" })
public class DocumentMissingNotice {

    // required is not checked at runtime. A null notice info is simply left out.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentMissingNoticeInfo noticeInfo;
    // Holds at most one trailing element. With lax, known names become bound objects and others
    // stay DOM Elements.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentMissingNoticeInfo }
     *     
     */
    public DocumentMissingNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentMissingNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentMissingNoticeInfo value) {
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
