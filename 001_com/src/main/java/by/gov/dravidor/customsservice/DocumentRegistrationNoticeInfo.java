package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for DocumentRegistrationNoticeInfo type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentRegistrationNoticeInfo", propOrder = {
    "documentID",
    "dateRegistered",
    "registrationNumber",
    "document",
    "controlLog"
})
public class DocumentRegistrationNoticeInfo {

    // Unlike the other notice infos, DocumentID is optional here. Only DateRegistered and
    // RegistrationNumber are marked required, and even those are checked only against the schema,
    // never in this class.
    @XmlElement(name = "DocumentID")
    protected String documentID;
    // Order is fixed by propOrder: the date precedes RegistrationNumber. Renaming a field requires
    // the same change in propOrder, or creating the JAXB context fails.
    @XmlElement(name = "DateRegistered", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateRegistered;
    @XmlElement(name = "RegistrationNumber", required = true)
    protected String registrationNumber;
    // Optional; no element is written while null.
    @XmlElement(name = "Document")
    protected Document document;
    // Optional and written last among the children. Only the registration, rejection and return
    // infos carry a ControlLog.
    @XmlElement(name = "ControlLog")
    protected ControlLog controlLog;
    // Id is an attribute, so it has no propOrder entry and is omitted when null.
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
     * Gets the value of the dateRegistered property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateRegistered() {
        // The stored mutable calendar is handed out directly; changes made through it show up in
        // this notice.
        return dateRegistered;
    }

    /**
     * Sets the value of the dateRegistered property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateRegistered(XMLGregorianCalendar value) {
        this.dateRegistered = value;
    }

    /**
     * Gets the value of the registrationNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRegistrationNumber() {
        return registrationNumber;
    }

    /**
     * Sets the value of the registrationNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRegistrationNumber(String value) {
        this.registrationNumber = value;
    }

    /**
     * Gets the value of the document property.
     * 
     * @return
     *     possible object is
     *     {@link Document }
     *     
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Sets the value of the document property.
     * 
     * @param value
     *     allowed object is
     *     {@link Document }
     *     
     */
    public void setDocument(Document value) {
        this.document = value;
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
