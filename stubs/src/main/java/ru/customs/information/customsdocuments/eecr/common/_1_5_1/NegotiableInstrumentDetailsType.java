/*
 * Maps one negotiable instrument entry with its name, subject, date, value, quantity and ids.
 * Unlike an XJC-generated class, this stub has no setters, so the single-valued fields can only be
 * filled by JAXB field binding or a subclass. The id list can still be edited through the live
 * list its getter returns.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NegotiableInstrumentDetailsType", propOrder = {
    "negotiableInstrumentName",
    "subjectName",
    "eventDate",
    "caValueAmount",
    "itemQuantity",
    "negotiableInstrumentId"
})
public class NegotiableInstrumentDetailsType {

    @XmlElement(name = "NegotiableInstrumentName", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected String negotiableInstrumentName;
    @XmlElement(name = "SubjectName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String subjectName;
    @XmlElement(name = "EventDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected XMLGregorianCalendar eventDate;
    @XmlElement(name = "CAValueAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected PaymentAmountWithCurrencyType caValueAmount;
    @XmlElement(name = "ItemQuantity", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected BigInteger itemQuantity;
    @XmlElement(name = "NegotiableInstrumentId", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected List<String> negotiableInstrumentId;

    public String getNegotiableInstrumentName() {
        return negotiableInstrumentName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public XMLGregorianCalendar getEventDate() {
        return eventDate;
    }

    public PaymentAmountWithCurrencyType getCAValueAmount() {
        return caValueAmount;
    }

    public BigInteger getItemQuantity() {
        return itemQuantity;
    }

    public List<String> getNegotiableInstrumentId() {
        if (negotiableInstrumentId == null) {
            negotiableInstrumentId = new ArrayList<String>();
        }
        return this.negotiableInstrumentId;
    }
}
