/*
 * Only getters are given, whereas xjc output also has a setter for each of these single-valued
 * fields. Outside unmarshalling, this package or a subclass, the stub offers no way to fill a
 * declaration.
 */
package ru.customs.information.customsdocuments.eecr.passengerdeclaration._1_0_0;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDCorrectionDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDDeclarantDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDGoodsShipmentDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.SignatoryPersonDetailsV2Type;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.SignatoryRepresentativeDetailsType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC R.047 PassengerDeclaration v1.0.0; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PassengerDeclarationDetailsType", propOrder = {
    "eDocDateTime",
    "eDocIndicatorCode",
    "pdMovingMethodCode",
    "pdDeclarantDetails",
    "minorPersonQuantity",
    "pdGoodsShipmentDetails",
    "roleCode",
    "signatoryRepresentativeDetails",
    "signatoryPersonV2Details",
    "pdCorrectionDetails"
})
public class PassengerDeclarationDetailsType {

    @XmlElement(name = "EDocDateTime", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected XMLGregorianCalendar eDocDateTime;
    @XmlElement(name = "EDocIndicatorCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected String eDocIndicatorCode;
    @XmlElement(name = "PDMovingMethodCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected String pdMovingMethodCode;
    @XmlElement(name = "PDDeclarantDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.1")
    protected PDDeclarantDetailsType pdDeclarantDetails;
    @XmlElement(name = "MinorPersonQuantity", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected BigInteger minorPersonQuantity;
    @XmlElement(name = "PDGoodsShipmentDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.1")
    protected PDGoodsShipmentDetailsType pdGoodsShipmentDetails;
    @XmlElement(name = "RoleCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected String roleCode;
    @XmlElement(name = "SignatoryRepresentativeDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.1")
    protected SignatoryRepresentativeDetailsType signatoryRepresentativeDetails;
    @XmlElement(name = "SignatoryPersonV2Details", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.1")
    protected SignatoryPersonDetailsV2Type signatoryPersonV2Details;
    @XmlElement(name = "PDCorrectionDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.1")
    protected PDCorrectionDetailsType pdCorrectionDetails;

    public XMLGregorianCalendar getEDocDateTime() {
        return eDocDateTime;
    }

    public String getEDocIndicatorCode() {
        return eDocIndicatorCode;
    }

    public String getPDMovingMethodCode() {
        return pdMovingMethodCode;
    }

    public PDDeclarantDetailsType getPDDeclarantDetails() {
        return pdDeclarantDetails;
    }

    public BigInteger getMinorPersonQuantity() {
        return minorPersonQuantity;
    }

    public PDGoodsShipmentDetailsType getPDGoodsShipmentDetails() {
        return pdGoodsShipmentDetails;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public SignatoryRepresentativeDetailsType getSignatoryRepresentativeDetails() {
        return signatoryRepresentativeDetails;
    }

    public SignatoryPersonDetailsV2Type getSignatoryPersonV2Details() {
        return signatoryPersonV2Details;
    }

    public PDCorrectionDetailsType getPDCorrectionDetails() {
        return pdCorrectionDetails;
    }
}
