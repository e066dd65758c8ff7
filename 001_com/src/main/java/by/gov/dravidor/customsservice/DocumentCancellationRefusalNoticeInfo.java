package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Output order is DocumentID, DateRefused, RefusalReason. Id is an attribute and is kept out of
 * propOrder. propOrder holds Java field names, so field renames must be mirrored there.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentCancellationRefusalNoticeInfo", propOrder = { "documentID", "dateRefused", "refusalReason" })
public class DocumentCancellationRefusalNoticeInfo {

    // required only shapes generated schemas. A null is omitted rather than rejected.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    // Written as xs:dateTime from the calendar's fields.
    @XmlElement(name = "DateRefused", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateRefused;
    @XmlElement(name = "RefusalReason", required = true)
    protected Reason refusalReason;
    // Optional attribute that is left out while null.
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
     * Gets the value of the dateRefused property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateRefused() {
        // Returns the stored calendar, not a copy. Mutating it changes this notice.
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
     * Gets the value of the refusalReason property.
     * 
     * @return
     *     possible object is
     *     {@link Reason }
     *     
     */
    public Reason getRefusalReason() {
        return refusalReason;
    }

    /**
     * Sets the value of the refusalReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link Reason }
     *     
     */
    public void setRefusalReason(Reason value) {
        this.refusalReason = value;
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
