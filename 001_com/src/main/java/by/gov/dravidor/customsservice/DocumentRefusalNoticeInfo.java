package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for DocumentRefusalNoticeInfo type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentRefusalNoticeInfo", propOrder = {
    "documentID",
    "refusalReason",
    "dateRefused",
    "document"
})
public class DocumentRefusalNoticeInfo {

    // Elements are marshalled in propOrder sequence, and every propOrder name must match a field
    // or the JAXB context cannot be built. Required fields are only declared in the schema and are
    // not checked on null.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    // Plain text here, whereas the rejection and return notices carry their reason as a Reason
    // object.
    @XmlElement(name = "RefusalReason", required = true)
    protected String refusalReason;
    // Written as xs:dateTime. Undefined calendar fields, for example the timezone, are omitted
    // from the text.
    @XmlElement(name = "DateRefused", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateRefused;
    // Optional: a null Document produces no element.
    @XmlElement(name = "Document")
    protected Document document;
    // An attribute outside propOrder, omitted when null.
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
     * Gets the value of the refusalReason property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRefusalReason() {
        return refusalReason;
    }

    /**
     * Sets the value of the refusalReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRefusalReason(String value) {
        this.refusalReason = value;
    }

    /**
     * Gets the value of the dateRefused property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateRefused() {
        // The live calendar is returned, not a copy, so mutating it alters this object.
        return dateRefused;
    }

    /**
     * Sets the value of the dateRefused property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateRefused(XMLGregorianCalendar value) {
        this.dateRefused = value;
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
