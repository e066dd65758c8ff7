/*
 * Unlike the xjc-generated class, this stub has no setters, so its fields are filled only through
 * field access.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_2;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._0_4_11.UnifiedCodeType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.2; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackagePalletDetailsType", propOrder = {
    "cargoPackageInfoKindCode",
    "packageQuantity",
    "packageKindCode"
})
public class PackagePalletDetailsType {

    @XmlElement(name = "CargoPackageInfoKindCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected String cargoPackageInfoKindCode;
    @XmlElement(name = "PackageQuantity", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.11")
    protected BigInteger packageQuantity;
    @XmlElement(name = "PackageKindCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.11")
    protected UnifiedCodeType packageKindCode;

    public String getCargoPackageInfoKindCode() {
        return cargoPackageInfoKindCode;
    }

    public BigInteger getPackageQuantity() {
        return packageQuantity;
    }

    public UnifiedCodeType getPackageKindCode() {
        return packageKindCode;
    }
}
