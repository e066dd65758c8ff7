package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by field with no root element annotation, so it is marshalled only inside a parent element
 * or a JAXBElement. RequestInfo is written first, then the extra element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentCancellationRequest", propOrder = { "requestInfo", "any" })
public class DocumentCancellationRequest {

    // required is not enforced by JAXB. A null request info is just omitted.
    @XmlElement(name = "RequestInfo", required = true)
    protected DocumentCancellationRequestInfo requestInfo;
    // Holds at most one extra element. Known names bind to their class and unknown ones stay DOM
    // Elements.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the requestInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentCancellationRequestInfo }
     *     
     */
    public DocumentCancellationRequestInfo getRequestInfo() {
        return requestInfo;
    }

    /**
     * Sets the value of the requestInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentCancellationRequestInfo }
     *     
     */
    public void setRequestInfo(DocumentCancellationRequestInfo value) {
        this.requestInfo = value;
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
