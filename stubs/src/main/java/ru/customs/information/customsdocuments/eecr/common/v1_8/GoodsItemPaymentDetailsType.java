/*
 * Per-item payment data, which JAXB sets through the fields: tax mode, effective rate, amount, tax
 * base and currency. Unlike the JAXB-generated schema classes, the five fields have getters only
 * and no setters.
 */
package ru.customs.information.customsdocuments.eecr.common.v1_8;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common.v0_4.UnifiedCodeType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.8.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GoodsItemPaymentDetailsType", propOrder = {
    "customsTaxModeCode",
    "effectiveCustomsRateDetails",
    "caPaymentNAmount",
    "taxBaseMeasure",
    "unifiedCurrencyN3Code"
})
public class GoodsItemPaymentDetailsType {

    @XmlElement(name = "CustomsTaxModeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected UnifiedCodeType customsTaxModeCode;
    @XmlElement(name = "EffectiveCustomsRateDetails")
    protected DutyTaxFeeRateDetailsType effectiveCustomsRateDetails;
    @XmlElement(name = "CAPaymentNAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected PaymentAmountWithCurrencyType caPaymentNAmount;
    @XmlElement(name = "TaxBaseMeasure", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected BigDecimal taxBaseMeasure;
    @XmlElement(name = "UnifiedCurrencyN3Code", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected UnifiedCodeType unifiedCurrencyN3Code;

    public UnifiedCodeType getCustomsTaxModeCode() {
        return customsTaxModeCode;
    }

    public DutyTaxFeeRateDetailsType getEffectiveCustomsRateDetails() {
        return effectiveCustomsRateDetails;
    }

    public PaymentAmountWithCurrencyType getCAPaymentNAmount() {
        return caPaymentNAmount;
    }

    public BigDecimal getTaxBaseMeasure() {
        return taxBaseMeasure;
    }

    public UnifiedCodeType getUnifiedCurrencyN3Code() {
        return unifiedCurrencyN3Code;
    }
}
