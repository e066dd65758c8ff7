/*
 * Tax mode code and payment amount, which JAXB sets through the fields; unlike the JAXB-generated
 * schema classes, it has no setters.
 */
package ru.customs.information.customsdocuments.eecr.common.v1_8;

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
@XmlType(name = "ECPaymentAmountDetailsType", propOrder = {
    "customsTaxModeCode",
    "caPaymentNAmount"
})
public class ECPaymentAmountDetailsType {

    @XmlElement(name = "CustomsTaxModeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected UnifiedCodeType customsTaxModeCode;
    @XmlElement(name = "CAPaymentNAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected PaymentAmountWithCurrencyType caPaymentNAmount;

    public UnifiedCodeType getCustomsTaxModeCode() {
        return customsTaxModeCode;
    }

    public PaymentAmountWithCurrencyType getCAPaymentNAmount() {
        return caPaymentNAmount;
    }
}
