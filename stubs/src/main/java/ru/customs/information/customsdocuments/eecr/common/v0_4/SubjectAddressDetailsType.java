/*
 * Unlike the xjc-generated class, this stub has no setters, so JAXB fills the address fields by
 * field access and an instance built in code keeps them null.
 */
package ru.customs.information.customsdocuments.eecr.common.v0_4;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC M Complex/SimpleDataObjects v0.4.14; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubjectAddressDetailsType", propOrder = {
    "unifiedCountryCode",
    "regionName",
    "cityName",
    "streetName",
    "buildingNumberId",
    "roomNumberId"
})
public class SubjectAddressDetailsType {

    @XmlElement(name = "UnifiedCountryCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected UnifiedCodeType unifiedCountryCode;
    @XmlElement(name = "RegionName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String regionName;
    @XmlElement(name = "CityName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String cityName;
    @XmlElement(name = "StreetName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String streetName;
    @XmlElement(name = "BuildingNumberId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String buildingNumberId;
    @XmlElement(name = "RoomNumberId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String roomNumberId;

    public UnifiedCodeType getUnifiedCountryCode() {
        return unifiedCountryCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getBuildingNumberId() {
        return buildingNumberId;
    }

    public String getRoomNumberId() {
        return roomNumberId;
    }
}
