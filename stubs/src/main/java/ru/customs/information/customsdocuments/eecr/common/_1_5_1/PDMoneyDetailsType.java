/*
 * Maps the money section: cash, traveller's cheques, negotiable instruments, owners, and the
 * source, usage and transportation details. Unlike an XJC-generated class, this stub has no
 * setters, so its five single-valued fields come only from JAXB field binding. The instrument and
 * owner lists can be changed through the live lists their getters return.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDMoneyDetailsType", propOrder = {
    "cashDetails",
    "travelersChequeDetails",
    "negotiableInstrumentDetails",
    "pdMoneyOwnerDetails",
    "pdMoneySourceDetails",
    "pdMoneyUsageDetails",
    "pdMoneyTransportationDetails"
})
public class PDMoneyDetailsType {

    @XmlElement(name = "CashDetails")
    protected MoneyAmountDetailsType cashDetails;
    @XmlElement(name = "TravelersChequeDetails")
    protected MoneyAmountDetailsType travelersChequeDetails;
    @XmlElement(name = "NegotiableInstrumentDetails")
    protected List<NegotiableInstrumentDetailsType> negotiableInstrumentDetails;
    @XmlElement(name = "PDMoneyOwnerDetails")
    protected List<PDMoneyOwnerDetailsType> pdMoneyOwnerDetails;
    @XmlElement(name = "PDMoneySourceDetails")
    protected PDMoneySourceDetailsType pdMoneySourceDetails;
    @XmlElement(name = "PDMoneyUsageDetails")
    protected PDMoneyUsageDetailsType pdMoneyUsageDetails;
    @XmlElement(name = "PDMoneyTransportationDetails")
    protected PDMoneyTransportationDetailsType pdMoneyTransportationDetails;

    public MoneyAmountDetailsType getCashDetails() {
        return cashDetails;
    }

    public MoneyAmountDetailsType getTravelersChequeDetails() {
        return travelersChequeDetails;
    }

    public List<NegotiableInstrumentDetailsType> getNegotiableInstrumentDetails() {
        if (negotiableInstrumentDetails == null) {
            negotiableInstrumentDetails = new ArrayList<NegotiableInstrumentDetailsType>();
        }
        return this.negotiableInstrumentDetails;
    }

    public List<PDMoneyOwnerDetailsType> getPDMoneyOwnerDetails() {
        if (pdMoneyOwnerDetails == null) {
            pdMoneyOwnerDetails = new ArrayList<PDMoneyOwnerDetailsType>();
        }
        return this.pdMoneyOwnerDetails;
    }

    public PDMoneySourceDetailsType getPDMoneySourceDetails() {
        return pdMoneySourceDetails;
    }

    public PDMoneyUsageDetailsType getPDMoneyUsageDetails() {
        return pdMoneyUsageDetails;
    }

    public PDMoneyTransportationDetailsType getPDMoneyTransportationDetails() {
        return pdMoneyTransportationDetails;
    }
}
