package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocumentReturnNotice type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentReturnNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class DocumentReturnNotice {

    // FIELD access binds these fields directly, so the setters are skipped during unmarshalling. A
    // null NoticeInfo is omitted on marshal; required only shapes the schema.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentReturnNoticeInfo noticeInfo;
    // Lax wildcard after NoticeInfo. Known elements become their bound class; unknown elements
    // become DOM Element objects.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentReturnNoticeInfo }
     *     
     */
    public DocumentReturnNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentReturnNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentReturnNoticeInfo value) {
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
