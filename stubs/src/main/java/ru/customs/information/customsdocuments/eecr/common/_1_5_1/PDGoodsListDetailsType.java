/*
 * Maps one goods list: its items, total net mass, measure, total amount, owner name and identity
 * document. Unlike an XJC-generated class, this stub declares no setters, so only the item list,
 * through the live list its getter returns, can be changed after unmarshalling.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._0_4_10.FullNameDetailsType;
import ru.customs.information.customsdocuments.eecr.common._0_4_10.IdentityDocDetailsV3Type;
import ru.customs.information.customsdocuments.eecr.common._0_4_10.UnifiedPhysicalMeasureType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDGoodsListDetailsType", propOrder = {
    "pdGoodsItemDetails",
    "totalNetMassMeasure",
    "goodsMeasureDetails",
    "totalAmount",
    "fullNameDetails",
    "identityDocV3Details"
})
public class PDGoodsListDetailsType {

    @XmlElement(name = "PDGoodsItemDetails")
    protected List<PDGoodsItemDetailsType> pdGoodsItemDetails;
    @XmlElement(name = "TotalNetMassMeasure", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected UnifiedPhysicalMeasureType totalNetMassMeasure;
    @XmlElement(name = "GoodsMeasureDetails")
    protected GoodsMeasureDetailsType goodsMeasureDetails;
    @XmlElement(name = "TotalAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected PaymentAmountWithCurrencyType totalAmount;
    @XmlElement(name = "FullNameDetails", namespace = "urn:EEC:M:ComplexDataObjects:v0.4.10")
    protected FullNameDetailsType fullNameDetails;
    @XmlElement(name = "IdentityDocV3Details", namespace = "urn:EEC:M:ComplexDataObjects:v0.4.10")
    protected IdentityDocDetailsV3Type identityDocV3Details;

    public List<PDGoodsItemDetailsType> getPDGoodsItemDetails() {
        if (pdGoodsItemDetails == null) {
            pdGoodsItemDetails = new ArrayList<PDGoodsItemDetailsType>();
        }
        return this.pdGoodsItemDetails;
    }

    public UnifiedPhysicalMeasureType getTotalNetMassMeasure() {
        return totalNetMassMeasure;
    }

    public GoodsMeasureDetailsType getGoodsMeasureDetails() {
        return goodsMeasureDetails;
    }

    public PaymentAmountWithCurrencyType getTotalAmount() {
        return totalAmount;
    }

    public FullNameDetailsType getFullNameDetails() {
        return fullNameDetails;
    }

    public IdentityDocDetailsV3Type getIdentityDocV3Details() {
        return identityDocV3Details;
    }
}
