package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Field access with a fixed order: CreationDateTime, MessageType, MessageVersion, PayloadVersion.
 * A new field has to be added to propOrder as well, or building the JAXB context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageInfo", propOrder = {
        "creationDateTime",
        "messageType",
        "messageVersion",
        "payloadVersion"
})
public class MessageInfo {

    // All four elements are required by the schema, but nothing here enforces that. A null field
    // is omitted from the output, which then does not match the schema.
    @XmlElement(name = "CreationDateTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDateTime;
    @XmlElement(name = "MessageType", required = true)
    protected String messageType;
    @XmlElement(name = "MessageVersion", required = true)
    protected String messageVersion;
    @XmlElement(name = "PayloadVersion", required = true)
    protected String payloadVersion;

    /**
     * Gets the value of the creationDateTime property.
     *
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getCreationDateTime() {
        return creationDateTime;
    }

    /**
     * Sets the value of the creationDateTime property.
     *
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setCreationDateTime(XMLGregorianCalendar value) {
        this.creationDateTime = value;
    }

    /**
     * Gets the value of the messageType property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * Sets the value of the messageType property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setMessageType(String value) {
        this.messageType = value;
    }

    /**
     * Gets the value of the messageVersion property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMessageVersion() {
        return messageVersion;
    }

    /**
     * Sets the value of the messageVersion property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setMessageVersion(String value) {
        this.messageVersion = value;
    }

    /**
     * Gets the value of the payloadVersion property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPayloadVersion() {
        return payloadVersion;
    }

    /**
     * Sets the value of the payloadVersion property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPayloadVersion(String value) {
        this.payloadVersion = value;
    }

}
