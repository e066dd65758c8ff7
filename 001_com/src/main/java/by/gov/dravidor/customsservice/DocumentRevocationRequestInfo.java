package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocumentRevocationRequestInfo type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentRevocationRequestInfo", propOrder = {
    "documentID",
    "reason"
})
public class DocumentRevocationRequestInfo {

    // Only two children, both required in the schema and written in propOrder sequence. Neither is
    // checked for null here; a null value simply produces no element.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    // Free text held as a String, unlike the Reason objects carried by the rejection and return
    // notices.
    @XmlElement(name = "Reason", required = true)
    protected String reason;
    // An attribute, so it has no propOrder entry; omitted when null.
    @XmlAttribute(name = "Id")
    protected String id;

    /**
     * Gets the value of the documentID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDocumentID() {
        return documentID;
    }

    /**
     * Sets the value of the documentID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocumentID(String value) {
        this.documentID = value;
    }

    /**
     * Gets the value of the reason property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReason() {
        return reason;
    }

    /**
     * Sets the value of the reason property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReason(String value) {
        this.reason = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

}
