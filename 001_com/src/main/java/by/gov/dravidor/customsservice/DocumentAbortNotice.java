package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so JAXB reads and writes them without calling the accessors. There is
 * no root element annotation, so this type is marshalled only inside a parent element or a
 * JAXBElement. propOrder lists Java field names and fixes output order: NoticeInfo, then the extra
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentAbortNotice", propOrder = { "noticeInfo", "any" })
public class DocumentAbortNotice {

    // required only shapes a generated schema. A null here is left out on marshal rather than
    // rejected.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentAbortNoticeInfo noticeInfo;
    // Holds at most one extra element. With lax, an element known to the context becomes its bound
    // class, otherwise a DOM Element.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentAbortNoticeInfo }
     *     
     */
    public DocumentAbortNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentAbortNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentAbortNoticeInfo value) {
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
