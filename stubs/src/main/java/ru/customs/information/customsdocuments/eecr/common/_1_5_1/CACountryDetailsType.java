package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._0_4_10.UnifiedCodeType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CACountryDetailsType", propOrder = {
    "caCountryCode"
})
public class CACountryDetailsType {

    @XmlElement(name = "CACountryCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected UnifiedCodeType caCountryCode;

    public UnifiedCodeType getCACountryCode() {
        return caCountryCode;
    }
}
