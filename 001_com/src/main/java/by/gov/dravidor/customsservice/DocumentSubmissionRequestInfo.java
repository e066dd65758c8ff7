package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access: JAXB reads and writes the fields directly, so the field annotations define the XML
 * and the accessors can change without affecting it. propOrder fixes the element order ArchiveID,
 * ReferenceDocumentID, Document and must name every element field. The Id attribute stays out of
 * propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentSubmissionRequestInfo", propOrder = {
        "archiveID",
        "referenceDocumentID",
        "document"
})
public class DocumentSubmissionRequestInfo {

    @XmlElement(name = "ArchiveID")
    protected String archiveID;
    @XmlElement(name = "ReferenceDocumentID")
    protected String referenceDocumentID;
    // Required only in the schema. JAXB does not check it, and a null document is simply left out
    // when marshalling.
    @XmlElement(name = "Document", required = true)
    protected Document document;
    // Optional attribute; a null id writes no Id attribute.
    @XmlAttribute(name = "Id")
    protected String id;

    /**
     * Gets the value of the archiveID property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getArchiveID() {
        return archiveID;
    }

    /**
     * Sets the value of the archiveID property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setArchiveID(String value) {
        this.archiveID = value;
    }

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
