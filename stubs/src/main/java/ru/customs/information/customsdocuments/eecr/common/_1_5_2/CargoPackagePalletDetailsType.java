/*
 * Generated code would have setPackageAvailabilityCode and setCargoQuantity, but this stub has
 * neither. Those two fields come only from unmarshalled XML.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_2;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.2; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CargoPackagePalletDetailsType", propOrder = {
    "packageAvailabilityCode",
    "cargoQuantity",
    "packagePalletDetails"
})
public class CargoPackagePalletDetailsType {

    @XmlElement(name = "PackageAvailabilityCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected String packageAvailabilityCode;
    @XmlElement(name = "CargoQuantity", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected BigInteger cargoQuantity;
    @XmlElement(name = "PackagePalletDetails")
    protected List<PackagePalletDetailsType> packagePalletDetails;

    public String getPackageAvailabilityCode() {
        return packageAvailabilityCode;
    }

    public BigInteger getCargoQuantity() {
        return cargoQuantity;
    }

    public List<PackagePalletDetailsType> getPackagePalletDetails() {
        if (packagePalletDetails == null) {
            packagePalletDetails = new ArrayList<PackagePalletDetailsType>();
        }
        return this.packagePalletDetails;
    }
}
