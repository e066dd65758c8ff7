package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Output order is DocumentID, MaxExpectedDate, NonEntryReason. The Id attribute is not listed.
 * propOrder holds Java field names, so renames must be made there too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentNonEntryNoticeInfo", propOrder = { "documentID", "maxExpectedDate", "nonEntryReason" })
public class DocumentNonEntryNoticeInfo {

    // required is a schema hint only. Nulls are omitted on marshal.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    // Written as xs:dateTime from the calendar's fields.
    @XmlElement(name = "MaxExpectedDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar maxExpectedDate;
    @XmlElement(name = "NonEntryReason", required = true)
    protected Reason nonEntryReason;
    // Optional attribute that is left out while null.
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
     * Gets the value of the maxExpectedDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getMaxExpectedDate() {
        // Returns the stored calendar, not a copy. Mutating it changes this notice.
        return maxExpectedDate;
    }

    /**
     * Sets the value of the maxExpectedDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setMaxExpectedDate(XMLGregorianCalendar value) {
        this.maxExpectedDate = value;
    }

    /**
     * Gets the value of the nonEntryReason property.
     * 
     * @return
     *     possible object is
     *     {@link Reason }
     *     
     */
    public Reason getNonEntryReason() {
        return nonEntryReason;
    }

    /**
     * Sets the value of the nonEntryReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link Reason }
     *     
     */
    public void setNonEntryReason(Reason value) {
        this.nonEntryReason = value;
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
