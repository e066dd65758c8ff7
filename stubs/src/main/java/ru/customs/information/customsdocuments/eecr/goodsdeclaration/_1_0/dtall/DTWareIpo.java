/*
 * Only setters exist here, while xjc output gives each field a getter too, so these values cannot
 * be read back.
 */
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
@XmlType(name = "DTWareIpo", propOrder = {
    "registryType",
    "countryCodeDigit",
    "countryCode",
    "countryCodeShort",
    "registrationNumber"
})
public class DTWareIpo {

    @XmlElement(name = "RegistryType")
    protected String registryType;
    @XmlElement(name = "CountryCodeDigit")
    protected String countryCodeDigit;
    @XmlElement(name = "CountryCode")
    protected String countryCode;
    @XmlElement(name = "CountryCodeShort")
    protected String countryCodeShort;
    @XmlElement(name = "RegistrationNumber")
    protected String registrationNumber;

    public void setRegistryType(String value) {
        this.registryType = value;
    }

    public void setCountryCodeDigit(String value) {
        this.countryCodeDigit = value;
    }

    public void setCountryCode(String value) {
        this.countryCode = value;
    }

    public void setCountryCodeShort(String value) {
        this.countryCodeShort = value;
    }

    public void setRegistrationNumber(String value) {
        this.registrationNumber = value;
    }
}
