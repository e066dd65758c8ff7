package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Output order is DocumentID, DateAccepted, AcceptanceNumber, ControlLog. The Id attribute is not
 * listed. Every element field must appear in propOrder by its Java name, or JAXB context creation
 * fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentAcceptanceNoticeInfo", propOrder = { "documentID", "dateAccepted", "acceptanceNumber",
    "controlLog"})
public class DocumentAcceptanceNoticeInfo {

    // required only shapes a generated schema. A null is omitted on marshal, not rejected.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    // Written as xs:dateTime from the calendar's fields.
    @XmlElement(name = "DateAccepted", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateAccepted;
    // AcceptanceNumber and ControlLog are optional, unlike the two elements before them. A null
    // produces no element, so readers must handle their absence.
    @XmlElement(name = "AcceptanceNumber")
    protected String acceptanceNumber;
    @XmlElement(name = "ControlLog")
    protected ControlLog controlLog;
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
     * Gets the value of the dateAccepted property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateAccepted() {
        // Returns the stored calendar, not a copy. Mutating it changes this object.
        return dateAccepted;
    }

    /**
     * Sets the value of the dateAccepted property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateAccepted(XMLGregorianCalendar value) {
        this.dateAccepted = value;
    }

    /**
     * Gets the value of the acceptanceNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAcceptanceNumber() {
        return acceptanceNumber;
    }

    /**
     * Sets the value of the acceptanceNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAcceptanceNumber(String value) {
        this.acceptanceNumber = value;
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
