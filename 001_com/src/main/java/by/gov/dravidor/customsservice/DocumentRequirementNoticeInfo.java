package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for DocumentRequirementNoticeInfo type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentRequirementNoticeInfo", propOrder = {
    "documentID",
    "requirementID",
    "dateIssued",
    "expirationDate",
    "requirementText"
})
public class DocumentRequirementNoticeInfo {

    // Every child here is required in the schema, and none is checked for null in this class.
    // Elements are written in propOrder sequence; renaming a field without updating propOrder
    // makes JAXB context creation fail.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    @XmlElement(name = "RequirementID", required = true)
    protected String requirementID;
    // Bound as xs:dateTime. Calendar fields left undefined, such as the timezone, are omitted from
    // the written value.
    @XmlElement(name = "DateIssued", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateIssued;
    // No order between DateIssued and ExpirationDate is checked. Any value, even one earlier than
    // DateIssued, is stored and marshalled exactly as given.
    @XmlElement(name = "ExpirationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar expirationDate;
    // Written last per propOrder. This type carries no Document or ControlLog element.
    @XmlElement(name = "RequirementText", required = true)
    protected String requirementText;
    // Id is an attribute, so it has no propOrder entry and is dropped when null.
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
     * Gets the value of the requirementID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequirementID() {
        return requirementID;
    }

    /**
     * Sets the value of the requirementID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequirementID(String value) {
        this.requirementID = value;
    }

    /**
     * Gets the value of the dateIssued property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateIssued() {
        // Returns the stored XMLGregorianCalendar itself. It is mutable, so edits made through the
        // result change this notice.
        return dateIssued;
    }

    /**
     * Sets the value of the dateIssued property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateIssued(XMLGregorianCalendar value) {
        this.dateIssued = value;
    }

    /**
     * Gets the value of the expirationDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getExpirationDate() {
        // Same as above: the live mutable calendar is returned.
        return expirationDate;
    }

    /**
     * Sets the value of the expirationDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setExpirationDate(XMLGregorianCalendar value) {
        this.expirationDate = value;
    }

    /**
     * Gets the value of the requirementText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequirementText() {
        return requirementText;
    }

    /**
     * Sets the value of the requirementText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequirementText(String value) {
        this.requirementText = value;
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
