package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocumentPermissionNotice type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentPermissionNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class DocumentPermissionNotice {

    // FIELD access binds these fields directly, so unmarshalling never calls the setters. Required
    // only marks the generated schema; nothing here rejects a null NoticeInfo, which is simply
    // omitted on marshal.
    @XmlElement(name = "NoticeInfo", required = true)
    protected DocumentPermissionNoticeInfo noticeInfo;
    // Lax wildcard written after NoticeInfo, per propOrder. An element known to the JAXB context
    // becomes its bound object; any other element stays a DOM Element.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the noticeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentPermissionNoticeInfo }
     *     
     */
    public DocumentPermissionNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    /**
     * Sets the value of the noticeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentPermissionNoticeInfo }
     *     
     */
    public void setNoticeInfo(DocumentPermissionNoticeInfo value) {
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
