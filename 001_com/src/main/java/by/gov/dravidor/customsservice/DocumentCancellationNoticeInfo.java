package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Elements are written as DocumentID, DateCancelled, CancellationReason. The Id attribute is not
 * part of propOrder. Renaming a field without changing propOrder breaks JAXB context creation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentCancellationNoticeInfo", propOrder = { "documentID", "dateCancelled", "cancellationReason" })
public class DocumentCancellationNoticeInfo {

    // required is a schema hint only. Nulls here are omitted on marshal.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    // Mapped to xs:dateTime, with the text built from the calendar's own fields.
    @XmlElement(name = "DateCancelled", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateCancelled;
    @XmlElement(name = "CancellationReason", required = true)
    protected Reason cancellationReason;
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
     * Gets the value of the dateCancelled property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateCancelled() {
        // Returns the stored calendar itself, so edits to it change this notice.
        return dateCancelled;
    }

    /**
     * Sets the value of the dateCancelled property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateCancelled(XMLGregorianCalendar value) {
        this.dateCancelled = value;
    }

    /**
     * Gets the value of the cancellationReason property.
     * 
     * @return
     *     possible object is
     *     {@link Reason }
     *     
     */
    public Reason getCancellationReason() {
        return cancellationReason;
    }

    /**
     * Sets the value of the cancellationReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link Reason }
     *     
     */
    public void setCancellationReason(Reason value) {
        this.cancellationReason = value;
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
