/*
 * Rate kind code, rate value, currency code and day count, which JAXB sets through the fields;
 * unlike the JAXB-generated schema classes, it has getters but no setters.
 */
package ru.customs.information.customsdocuments.eecr.common.v1_8;

import java.math.BigDecimal;
import java.math.BigInteger;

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
@XmlType(name = "DutyTaxFeeRateDetailsType", propOrder = {
    "dutyTaxFeeRateKindCode",
    "dutyTaxFeeRateValue",
    "unifiedCurrencyN3Code",
    "dayQuantity"
})
public class DutyTaxFeeRateDetailsType {

    @XmlElement(name = "DutyTaxFeeRateKindCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String dutyTaxFeeRateKindCode;
    @XmlElement(name = "DutyTaxFeeRateValue", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected BigDecimal dutyTaxFeeRateValue;
    @XmlElement(name = "UnifiedCurrencyN3Code", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected UnifiedCodeType unifiedCurrencyN3Code;
    @XmlElement(name = "DayQuantity", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected BigInteger dayQuantity;

    public String getDutyTaxFeeRateKindCode() {
        return dutyTaxFeeRateKindCode;
    }

    public BigDecimal getDutyTaxFeeRateValue() {
        return dutyTaxFeeRateValue;
    }

    public UnifiedCodeType getUnifiedCurrencyN3Code() {
        return unifiedCurrencyN3Code;
    }

    public BigInteger getDayQuantity() {
        return dayQuantity;
    }
}
