package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Elements are written as DocumentID, DateAborted, AbortReason. Id is an attribute, so it stays
 * out of propOrder. Renaming a field without updating propOrder makes JAXB context creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentAbortNoticeInfo", propOrder = { "documentID", "dateAborted", "abortReason" })
public class DocumentAbortNoticeInfo {

    // required only affects generated schemas. JAXB does not check it, and a null is just omitted.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    // Mapped to xs:dateTime, and the text is taken from the calendar's own fields.
    @XmlElement(name = "DateAborted", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateAborted;
    @XmlElement(name = "AbortReason", required = true)
    protected Reason abortReason;
    // Optional attribute that is left out of the output while null.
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
     * Gets the value of the dateAborted property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateAborted() {
        // Returns the stored calendar itself, so changing the returned object changes this notice
        // as well.
        return dateAborted;
    }

    /**
     * Sets the value of the dateAborted property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateAborted(XMLGregorianCalendar value) {
        this.dateAborted = value;
    }

    /**
     * Gets the value of the abortReason property.
     * 
     * @return
     *     possible object is
     *     {@link Reason }
     *     
     */
    public Reason getAbortReason() {
        return abortReason;
    }

    /**
     * Sets the value of the abortReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link Reason }
     *     
     */
    public void setAbortReason(Reason value) {
        this.abortReason = value;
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
