package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Has no Id attribute and no extra element. Output order is DocumentType, Number, DateIssued, and
 * propOrder must list these fields by Java name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentInfo", propOrder = { "documentType", "number", "dateIssued" })
public class DocumentInfo {

    @XmlElement(name = "DocumentType", required = true)
    protected String documentType;
    // Number and DateIssued are optional, and a null leaves the element out. DocumentType is
    // marked required only for schema generation.
    @XmlElement(name = "Number")
    protected String number;
    // Held as a plain string, not a calendar, so no date format is checked or normalised on either
    // side.
    @XmlElement(name = "DateIssued")
    protected String dateIssued;

    /**
     * Gets the value of the documentType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDocumentType() {
        return documentType;
    }

    /**
     * Sets the value of the documentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocumentType(String value) {
        this.documentType = value;
    }

    /**
     * Gets the value of the number property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumber() {
        return number;
    }

    /**
     * Sets the value of the number property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumber(String value) {
        this.number = value;
    }

    /**
     * Gets the value of the dateIssued property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDateIssued() {
        return dateIssued;
    }

    /**
     * Sets the value of the dateIssued property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDateIssued(String value) {
        this.dateIssued = value;
    }

}
