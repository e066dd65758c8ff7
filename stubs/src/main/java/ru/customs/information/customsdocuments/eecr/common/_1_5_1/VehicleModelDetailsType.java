package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VehicleModelDetailsType", propOrder = {
    "vehicleMakeName",
    "vehicleModelName"
})
public class VehicleModelDetailsType {

    @XmlElement(name = "VehicleMakeName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String vehicleMakeName;
    @XmlElement(name = "VehicleModelName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String vehicleModelName;

    public String getVehicleMakeName() {
        return vehicleMakeName;
    }

    public String getVehicleModelName() {
        return vehicleModelName;
    }
}
