/*
 * Only getters exist here. An xjc-generated class would also have a setter for each single-valued
 * field, such as setTotalAmount, but this stub has none. So these fields get values only from JAXB
 * unmarshalling, which writes them directly under FIELD access.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._0_4_10.SubjectAddressDetailsType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDMoneyOwnerDetailsType", propOrder = {
    "subjectName",
    "subjectAddressDetails",
    "totalAmount",
    "negotiableInstrumentName",
    "itemQuantity"
})
public class PDMoneyOwnerDetailsType {

    @XmlElement(name = "SubjectName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String subjectName;
    @XmlElement(name = "SubjectAddressDetails", namespace = "urn:EEC:M:ComplexDataObjects:v0.4.10")
    protected SubjectAddressDetailsType subjectAddressDetails;
    @XmlElement(name = "TotalAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected PaymentAmountWithCurrencyType totalAmount;
    @XmlElement(name = "NegotiableInstrumentName", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected String negotiableInstrumentName;
    @XmlElement(name = "ItemQuantity", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected BigInteger itemQuantity;

    public String getSubjectName() {
        return subjectName;
    }

    public SubjectAddressDetailsType getSubjectAddressDetails() {
        return subjectAddressDetails;
    }

    public PaymentAmountWithCurrencyType getTotalAmount() {
        return totalAmount;
    }

    public String getNegotiableInstrumentName() {
        return negotiableInstrumentName;
    }

    public BigInteger getItemQuantity() {
        return itemQuantity;
    }
}
