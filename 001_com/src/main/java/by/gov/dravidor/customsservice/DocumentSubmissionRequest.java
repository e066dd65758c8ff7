package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocumentSubmissionRequest type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentSubmissionRequest", propOrder = {
    "requestInfo",
    "any"
})
public class DocumentSubmissionRequest {

    // Wraps RequestInfo, like the revocation request. FIELD access binds fields directly, so
    // setters are not called on unmarshal. Required affects only the schema; a null RequestInfo is
    // left out on marshal.
    @XmlElement(name = "RequestInfo", required = true)
    protected DocumentSubmissionRequestInfo requestInfo;
    // Lax wildcard written after RequestInfo. Elements known to the JAXB context unmarshal to
    // bound objects; unknown ones stay DOM Element values.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the requestInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentSubmissionRequestInfo }
     *     
     */
    public DocumentSubmissionRequestInfo getRequestInfo() {
        return requestInfo;
    }

    /**
     * Sets the value of the requestInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentSubmissionRequestInfo }
     *     
     */
    public void setRequestInfo(DocumentSubmissionRequestInfo value) {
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
