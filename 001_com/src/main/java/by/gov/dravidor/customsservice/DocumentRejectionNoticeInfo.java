package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for DocumentRejectionNoticeInfo type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentRejectionNoticeInfo", propOrder = {
    "documentID",
    "dateRejected",
    "rejectionReason",
    "controlLog"
})
public class DocumentRejectionNoticeInfo {

    // Children are marshalled in propOrder sequence, and each propOrder name must match a field or
    // the JAXB context fails to build. There is no Document element in this type.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    // Bound as xs:dateTime; undefined calendar fields such as the timezone are left out of the
    // written value.
    @XmlElement(name = "DateRejected", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateRejected;
    // A structured Reason rather than the plain string used by the refusal notice. Required holds
    // only for the schema; a null value is omitted.
    @XmlElement(name = "RejectionReason", required = true)
    protected Reason rejectionReason;
    // Optional; nothing is written while null.
    @XmlElement(name = "ControlLog")
    protected ControlLog controlLog;
    // An attribute, so not listed in propOrder; omitted when null.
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
        // Returns the mutable calendar itself, not a copy.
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
     * Gets the value of the controlLog property.
     * 
     * @return
     *     possible object is
     *     {@link ControlLog }
     *     
     */
    public ControlLog getControlLog() {
        return controlLog;
    }

    /**
     * Sets the value of the controlLog property.
     * 
     * @param value
     *     allowed object is
     *     {@link ControlLog }
     *     
     */
    public void setControlLog(ControlLog value) {
        this.controlLog = value;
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
