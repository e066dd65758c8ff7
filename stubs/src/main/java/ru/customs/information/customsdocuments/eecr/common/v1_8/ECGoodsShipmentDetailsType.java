/*
 * Shipment-level data, which JAXB sets through the fields: change details, consignor, consignee,
 * house shipments, gross mass, values and payments made. Unlike the JAXB-generated schema classes,
 * the six single-valued fields have no setters, so outside JAXB only the two lists can be changed,
 * through their getters.
 */
package ru.customs.information.customsdocuments.eecr.common.v1_8;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common.v0_4.UnifiedPhysicalMeasureType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.8.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECGoodsShipmentDetailsType", propOrder = {
    "ecChangeDetails",
    "consignorDetails",
    "consigneeDetails",
    "ecHouseShipmentDetails",
    "unifiedGrossMassMeasure",
    "customsValueAmount",
    "caValueAmount",
    "factPaymentDetails"
})
public class ECGoodsShipmentDetailsType {

    @XmlElement(name = "ECChangeDetails")
    protected ECChangeDetailsType ecChangeDetails;
    @XmlElement(name = "ConsignorDetails")
    protected GoodsShipmentSubjectDetailsType consignorDetails;
    @XmlElement(name = "ConsigneeDetails")
    protected GoodsShipmentSubjectDetailsType consigneeDetails;
    @XmlElement(name = "ECHouseShipmentDetails")
    protected List<ECHouseShipmentDetailsType> ecHouseShipmentDetails;
    @XmlElement(name = "UnifiedGrossMassMeasure", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected UnifiedPhysicalMeasureType unifiedGrossMassMeasure;
    @XmlElement(name = "CustomsValueAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected PaymentAmountWithCurrencyType customsValueAmount;
    @XmlElement(name = "CAValueAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected PaymentAmountWithCurrencyType caValueAmount;
    @XmlElement(name = "FactPaymentDetails")
    protected List<FactPaymentDetailsType> factPaymentDetails;

    public ECChangeDetailsType getECChangeDetails() {
        return ecChangeDetails;
    }

    public GoodsShipmentSubjectDetailsType getConsignorDetails() {
        return consignorDetails;
    }

    public GoodsShipmentSubjectDetailsType getConsigneeDetails() {
        return consigneeDetails;
    }

    public List<ECHouseShipmentDetailsType> getECHouseShipmentDetails() {
        if (ecHouseShipmentDetails == null) {
            ecHouseShipmentDetails = new ArrayList<ECHouseShipmentDetailsType>();
        }
        return this.ecHouseShipmentDetails;
    }

    public UnifiedPhysicalMeasureType getUnifiedGrossMassMeasure() {
        return unifiedGrossMassMeasure;
    }

    public PaymentAmountWithCurrencyType getCustomsValueAmount() {
        return customsValueAmount;
    }

    public PaymentAmountWithCurrencyType getCAValueAmount() {
        return caValueAmount;
    }

    public List<FactPaymentDetailsType> getFactPaymentDetails() {
        if (factPaymentDetails == null) {
            factPaymentDetails = new ArrayList<FactPaymentDetailsType>();
        }
        return this.factPaymentDetails;
    }
}
