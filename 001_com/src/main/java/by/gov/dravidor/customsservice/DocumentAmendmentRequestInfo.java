package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Output order is ReferenceDocumentID, then Document. Id is an attribute and is kept out of
 * propOrder. propOrder uses field names, so renaming a field means updating it too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentAmendmentRequestInfo", propOrder = { "referenceDocumentID", "document" })
public class DocumentAmendmentRequestInfo {

    // Both elements are marked required for schema generation only. Nulls are omitted on marshal
    // without error.
    @XmlElement(name = "ReferenceDocumentID", required = true)
    protected String referenceDocumentID;
    @XmlElement(name = "Document", required = true)
    protected Document document;
    // Optional attribute that is left out while null.
    @XmlAttribute(name = "Id")
    protected String id;

    /**
     * Gets the value of the referenceDocumentID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReferenceDocumentID() {
        return referenceDocumentID;
    }

    /**
     * Sets the value of the referenceDocumentID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReferenceDocumentID(String value) {
        this.referenceDocumentID = value;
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
