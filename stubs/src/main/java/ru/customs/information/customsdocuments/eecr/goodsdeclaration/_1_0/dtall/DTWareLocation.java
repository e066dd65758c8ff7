/*
 * Only setters are given, whereas xjc output also has a getter for each field. Code built against
 * this stub can fill a ware location but not read one; JAXB still marshals it through the
 * annotated fields.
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
@XmlType(name = "DTWareLocation", propOrder = {
    "informationTypeCode",
    "customsNumberZone",
    "customsOfficeCode",
    "customsCountryCode",
    "customsCountryCodeDigit",
    "wareLocationCountryCode",
    "wareLocationCountryShort",
    "wareLocationCountryDigit",
    "region",
    "city",
    "streetHouse",
    "house",
    "roomNumber"
})
public class DTWareLocation {

    @XmlElement(name = "InformationTypeCode")
    protected String informationTypeCode;
    @XmlElement(name = "CustomsNumberZone")
    protected String customsNumberZone;
    @XmlElement(name = "CustomsOfficeCode")
    protected String customsOfficeCode;
    @XmlElement(name = "CustomsCountryCode")
    protected String customsCountryCode;
    @XmlElement(name = "CustomsCountryCodeDigit")
    protected String customsCountryCodeDigit;
    @XmlElement(name = "WareLocationCountryCode")
    protected String wareLocationCountryCode;
    @XmlElement(name = "WareLocationCountryShort")
    protected String wareLocationCountryShort;
    @XmlElement(name = "WareLocationCountryDigit")
    protected String wareLocationCountryDigit;
    @XmlElement(name = "Region")
    protected String region;
    @XmlElement(name = "City")
    protected String city;
    @XmlElement(name = "StreetHouse")
    protected String streetHouse;
    @XmlElement(name = "House")
    protected String house;
    @XmlElement(name = "RoomNumber")
    protected String roomNumber;

    public void setInformationTypeCode(String value) {
        this.informationTypeCode = value;
    }

    public void setCustomsNumberZone(String value) {
        this.customsNumberZone = value;
    }

    public void setCustomsOfficeCode(String value) {
        this.customsOfficeCode = value;
    }

    public void setCustomsCountryCode(String value) {
        this.customsCountryCode = value;
    }

    public void setCustomsCountryCodeDigit(String value) {
        this.customsCountryCodeDigit = value;
    }

    public void setWareLocationCountryCode(String value) {
        this.wareLocationCountryCode = value;
    }

    public void setWareLocationCountryShort(String value) {
        this.wareLocationCountryShort = value;
    }

    public void setWareLocationCountryDigit(String value) {
        this.wareLocationCountryDigit = value;
    }

    public void setRegion(String value) {
        this.region = value;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public void setStreetHouse(String value) {
        this.streetHouse = value;
    }

    public void setHouse(String value) {
        this.house = value;
    }

    public void setRoomNumber(String value) {
        this.roomNumber = value;
    }
}
