package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocumentRevocationRequest type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentRevocationRequest", propOrder = {
    "requestInfo",
    "any"
})
public class DocumentRevocationRequest {

    // Requests wrap RequestInfo where notices wrap NoticeInfo. FIELD access binds fields directly
    // and skips the setters on unmarshal. Required only marks the schema, so a null RequestInfo is
    // omitted on marshal.
    @XmlElement(name = "RequestInfo", required = true)
    protected DocumentRevocationRequestInfo requestInfo;
    // Lax wildcard after RequestInfo. A known element becomes its bound object; any other element
    // becomes a DOM Element.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the requestInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentRevocationRequestInfo }
     *     
     */
    public DocumentRevocationRequestInfo getRequestInfo() {
        return requestInfo;
    }

    /**
     * Sets the value of the requestInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentRevocationRequestInfo }
     *     
     */
    public void setRequestInfo(DocumentRevocationRequestInfo value) {
        this.requestInfo = value;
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
