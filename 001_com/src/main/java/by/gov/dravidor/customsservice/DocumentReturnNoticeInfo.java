package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for DocumentReturnNoticeInfo type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentReturnNoticeInfo", propOrder = {
    "documentID",
    "dateReturned",
    "returnReason",
    "controlLog"
})
public class DocumentReturnNoticeInfo {

    // Children are marshalled in propOrder sequence, and every propOrder name must match a field
    // or building the JAXB context fails. Required is enforced only by schema validation, never by
    // this class.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    // Bound as xs:dateTime; undefined calendar fields such as the timezone are left out.
    @XmlElement(name = "DateReturned", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateReturned;
    // A structured Reason, as in the rejection notice, not a plain string. Nothing here rejects
    // null.
    @XmlElement(name = "ReturnReason", required = true)
    protected Reason returnReason;
    // Optional; no element is written while null.
    @XmlElement(name = "ControlLog")
    protected ControlLog controlLog;
    // An attribute, outside propOrder, and omitted when null.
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
     * Gets the value of the dateReturned property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateReturned() {
        // Hands out the mutable calendar itself, so changes to it affect this object.
        return dateReturned;
    }

    /**
     * Sets the value of the dateReturned property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateReturned(XMLGregorianCalendar value) {
        this.dateReturned = value;
    }

    /**
     * Gets the value of the returnReason property.
     * 
     * @return
     *     possible object is
     *     {@link Reason }
     *     
     */
    public Reason getReturnReason() {
        return returnReason;
    }

    /**
     * Sets the value of the returnReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link Reason }
     *     
     */
    public void setReturnReason(Reason value) {
        this.returnReason = value;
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
