package ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * of the DT XML report (dtall); only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DTBorderCustomsOffice", propOrder = {
    "customsOfficeCode",
    "customsCountryDigit",
    "customsCountryCode"
})
public class DTBorderCustomsOffice {

    @XmlElement(name = "CustomsOfficeCode")
    protected String customsOfficeCode;
    @XmlElement(name = "CustomsCountryDigit")
    protected String customsCountryDigit;
    @XmlElement(name = "CustomsCountryCode")
    protected String customsCountryCode;

    public void setCustomsOfficeCode(String value) {
        this.customsOfficeCode = value;
    }

    public void setCustomsCountryDigit(String value) {
        this.customsCountryDigit = value;
    }

    public void setCustomsCountryCode(String value) {
        this.customsCountryCode = value;
    }
}
