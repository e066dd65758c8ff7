package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Output order is DocumentID, DateRejected, RejectionReason, MissingDocumentInfo. Id is an
 * attribute, so it is not in propOrder. Renaming any listed field without updating propOrder makes
 * JAXB context creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentMissingNoticeInfo", propOrder = { "documentID", "dateRejected", "rejectionReason",
    "missingDocumentInfo" })
public class DocumentMissingNoticeInfo {

    // All four elements are required for schema generation only. JAXB writes nothing for a null
    // and raises no error.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    // Mapped to xs:dateTime from the calendar's own fields.
    @XmlElement(name = "DateRejected", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateRejected;
    @XmlElement(name = "RejectionReason", required = true)
    protected Reason rejectionReason;
    // Reuses DocumentInfo, whose DateIssued is a free string, unlike the typed DateRejected above.
    @XmlElement(name = "MissingDocumentInfo", required = true)
    protected DocumentInfo missingDocumentInfo;
    // Optional attribute that is omitted while null.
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
     * Gets the value of the dateRejected property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateRejected() {
        // Returns the stored calendar itself, so changes to it change this notice.
        return dateRejected;
    }

    /**
     * Sets the value of the dateRejected property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateRejected(XMLGregorianCalendar value) {
        this.dateRejected = value;
    }

    /**
     * Gets the value of the rejectionReason property.
     * 
     * @return
     *     possible object is
     *     {@link Reason }
     *     
     */
    public Reason getRejectionReason() {
        return rejectionReason;
    }

    /**
     * Sets the value of the rejectionReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link Reason }
     *     
     */
    public void setRejectionReason(Reason value) {
        this.rejectionReason = value;
    }

    /**
     * Gets the value of the missingDocumentInfo property.
     * 
     * @return
     *     possible object is
     *     {@link DocumentInfo }
     *     
     */
    public DocumentInfo getMissingDocumentInfo() {
        return missingDocumentInfo;
    }

    /**
     * Sets the value of the missingDocumentInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentInfo }
     *     
     */
    public void setMissingDocumentInfo(DocumentInfo value) {
        this.missingDocumentInfo = value;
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
