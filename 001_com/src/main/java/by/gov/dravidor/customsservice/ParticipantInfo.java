package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Both elements are optional and written in the order CarrierID, ParticipantID. A null field
 * writes no element, so an instance with neither set marshals to an empty element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParticipantInfo", propOrder = {
        "carrierID",
        "participantID"
})
public class ParticipantInfo {

    // Field access: the XML names come from these annotations, not from the accessor names.
    @XmlElement(name = "CarrierID")
    protected String carrierID;
    @XmlElement(name = "ParticipantID")
    protected String participantID;

    /**
     * Gets the value of the carrierID property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCarrierID() {
        return carrierID;
    }

    /**
     * Sets the value of the carrierID property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCarrierID(String value) {
        this.carrierID = value;
    }

    /**
     * Gets the value of the participantID property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getParticipantID() {
        return participantID;
    }

    /**
     * Sets the value of the participantID property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setParticipantID(String value) {
        this.participantID = value;
    }

}
