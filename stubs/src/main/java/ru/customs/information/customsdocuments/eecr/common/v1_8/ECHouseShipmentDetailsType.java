/*
 * One house shipment, which JAXB sets through the fields: ordinal, transport and waybill
 * documents, parties, mass, values, payments, goods items and change details. Unlike the
 * JAXB-generated schema classes, the nine single-valued fields have no setters. Outside JAXB, code
 * can change only the three lists (payments, goods items and payment amounts), through their
 * getters.
 */
package ru.customs.information.customsdocuments.eecr.common.v1_8;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common.v0_4.DocDetailsV4Type;
import ru.customs.information.customsdocuments.eecr.common.v0_4.UnifiedPhysicalMeasureType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.8.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECHouseShipmentDetailsType", propOrder = {
    "objectOrdinal",
    "transportDocumentDetails",
    "houseWaybillDetails",
    "consignorDetails",
    "consigneeDetails",
    "unifiedGrossMassMeasure",
    "customsValueAmount",
    "caValueAmount",
    "customsPaymentDetails",
    "ecGoodsItemDetails",
    "ecPaymentAmountDetails",
    "ecChangeDetails"
})
public class ECHouseShipmentDetailsType {

    @XmlElement(name = "ObjectOrdinal", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected BigInteger objectOrdinal;
    @XmlElement(name = "TransportDocumentDetails")
    protected DocDetailsV4Type transportDocumentDetails;
    @XmlElement(name = "HouseWaybillDetails")
    protected DocDetailsV4Type houseWaybillDetails;
    @XmlElement(name = "ConsignorDetails")
    protected GoodsShipmentSubjectDetailsType consignorDetails;
    @XmlElement(name = "ConsigneeDetails")
    protected GoodsShipmentSubjectDetailsType consigneeDetails;
    @XmlElement(name = "UnifiedGrossMassMeasure", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected UnifiedPhysicalMeasureType unifiedGrossMassMeasure;
    @XmlElement(name = "CustomsValueAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected PaymentAmountWithCurrencyType customsValueAmount;
    @XmlElement(name = "CAValueAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected PaymentAmountWithCurrencyType caValueAmount;
    @XmlElement(name = "CustomsPaymentDetails")
    protected List<GoodsItemPaymentDetailsType> customsPaymentDetails;
    @XmlElement(name = "ECGoodsItemDetails")
    protected List<ECGoodsItemDetailsType> ecGoodsItemDetails;
    @XmlElement(name = "ECPaymentAmountDetails")
    protected List<ECPaymentAmountDetailsType> ecPaymentAmountDetails;
    @XmlElement(name = "ECChangeDetails")
    protected ECChangeDetailsType ecChangeDetails;

    public BigInteger getObjectOrdinal() {
        return objectOrdinal;
    }

    public DocDetailsV4Type getTransportDocumentDetails() {
        return transportDocumentDetails;
    }

    public DocDetailsV4Type getHouseWaybillDetails() {
        return houseWaybillDetails;
    }

    public GoodsShipmentSubjectDetailsType getConsignorDetails() {
        return consignorDetails;
    }

    public GoodsShipmentSubjectDetailsType getConsigneeDetails() {
        return consigneeDetails;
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

    public List<GoodsItemPaymentDetailsType> getCustomsPaymentDetails() {
        if (customsPaymentDetails == null) {
            customsPaymentDetails = new ArrayList<GoodsItemPaymentDetailsType>();
        }
        return this.customsPaymentDetails;
    }

    public List<ECGoodsItemDetailsType> getECGoodsItemDetails() {
        if (ecGoodsItemDetails == null) {
            ecGoodsItemDetails = new ArrayList<ECGoodsItemDetailsType>();
        }
        return this.ecGoodsItemDetails;
    }

    public List<ECPaymentAmountDetailsType> getECPaymentAmountDetails() {
        if (ecPaymentAmountDetails == null) {
            ecPaymentAmountDetails = new ArrayList<ECPaymentAmountDetailsType>();
        }
        return this.ecPaymentAmountDetails;
    }

    public ECChangeDetailsType getECChangeDetails() {
        return ecChangeDetails;
    }
}
