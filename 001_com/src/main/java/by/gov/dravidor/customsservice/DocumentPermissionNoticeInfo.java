package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for DocumentPermissionNoticeInfo type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentPermissionNoticeInfo", propOrder = {
    "documentID",
    "permissionNumber",
    "datePermitted",
    "document"
})
public class DocumentPermissionNoticeInfo {

    // Child elements are written in propOrder sequence. Renaming a field means renaming its
    // propOrder entry too, or creating the JAXB context fails. Required is declared for the schema
    // only, so null is never refused here.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    @XmlElement(name = "PermissionNumber", required = true)
    protected String permissionNumber;
    // Bound as xs:dateTime. Calendar fields left undefined, such as the timezone, are left out of
    // the written value.
    @XmlElement(name = "DatePermitted", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar datePermitted;
    // Optional, unlike the three elements before it. A null Document writes no element at all.
    @XmlElement(name = "Document")
    protected Document document;
    // Id is an attribute, not a child element, so it stays outside propOrder. It is dropped from
    // the output when null.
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
     * Gets the value of the permissionNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPermissionNumber() {
        return permissionNumber;
    }

    /**
     * Sets the value of the permissionNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPermissionNumber(String value) {
        this.permissionNumber = value;
    }

    /**
     * Gets the value of the datePermitted property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDatePermitted() {
        // Returns the stored calendar itself. XMLGregorianCalendar is mutable, so changing the
        // result changes this notice.
        return datePermitted;
    }

    /**
     * Sets the value of the datePermitted property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDatePermitted(XMLGregorianCalendar value) {
        this.datePermitted = value;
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
