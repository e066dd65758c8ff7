/*
 * Seven change codes, each a plain String, which JAXB sets through the fields. Unlike the
 * JAXB-generated schema classes, there are no setters, so code outside JAXB can read these values
 * but this class gives it no method to change them.
 */
package ru.customs.information.customsdocuments.eecr.common.v1_8;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.8.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECChangeDetailsType", propOrder = {
    "customsCostChangeCode",
    "customsPaymentChangeCode",
    "otherChangeCode",
    "quantityChangeCode",
    "reasonChangeCode",
    "stageChangeCode",
    "tnvedChangeCode"
})
public class ECChangeDetailsType {

    @XmlElement(name = "CustomsCostChangeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String customsCostChangeCode;
    @XmlElement(name = "CustomsPaymentChangeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String customsPaymentChangeCode;
    @XmlElement(name = "OtherChangeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String otherChangeCode;
    @XmlElement(name = "QuantityChangeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String quantityChangeCode;
    @XmlElement(name = "ReasonChangeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String reasonChangeCode;
    @XmlElement(name = "StageChangeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String stageChangeCode;
    @XmlElement(name = "TNVEDChangeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String tnvedChangeCode;

    public String getCustomsCostChangeCode() {
        return customsCostChangeCode;
    }

    public String getCustomsPaymentChangeCode() {
        return customsPaymentChangeCode;
    }

    public String getOtherChangeCode() {
        return otherChangeCode;
    }

    public String getQuantityChangeCode() {
        return quantityChangeCode;
    }

    public String getReasonChangeCode() {
        return reasonChangeCode;
    }

    public String getStageChangeCode() {
        return stageChangeCode;
    }

    public String getTNVEDChangeCode() {
        return tnvedChangeCode;
    }
}
