/*
 * Unlike the class xjc generates, this stub has no setters. JAXB, with FIELD access, fills the
 * protected fields straight from the elements of the given names and namespaces, and an element
 * absent from the document leaves its field null, so any getter here may return null.
 */
package ru.customs.information.customsdocuments.eccr.expresscargodeclaration._2_1_0;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.customs.information.customsdocuments.eecr.common.v0_4.UnifiedCodeType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.CustomsDocumentIdWOrdinalDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.ECGoodsShipmentDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.SignatoryPersonDetailsV2Type;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC R.043 ExpressCargoDeclaration v2.1.0; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExpressCargoDeclarationType", propOrder = {
    "expressRegistryKindCode",
    "objectOrdinal",
    "declarationKindCode",
    "eDocDateTime",
    "customsProcedureCode",
    "previousCustomsProcedureModeCode",
    "declarationFeatureCode",
    "eDocIndicatorCode",
    "ecGoodsShipmentDetails",
    "signatoryPersonV2Details",
    "expressCargoDeclarationIdDetails"
})
public class ExpressCargoDeclarationType {

    @XmlElement(name = "ExpressRegistryKindCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String expressRegistryKindCode;
    @XmlElement(name = "ObjectOrdinal", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected BigInteger objectOrdinal;
    @XmlElement(name = "DeclarationKindCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String declarationKindCode;
    @XmlElement(name = "EDocDateTime", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected XMLGregorianCalendar eDocDateTime;
    @XmlElement(name = "CustomsProcedureCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected UnifiedCodeType customsProcedureCode;
    @XmlElement(name = "PreviousCustomsProcedureModeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected UnifiedCodeType previousCustomsProcedureModeCode;
    @XmlElement(name = "DeclarationFeatureCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected UnifiedCodeType declarationFeatureCode;
    @XmlElement(name = "EDocIndicatorCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected String eDocIndicatorCode;
    @XmlElement(name = "ECGoodsShipmentDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.8.1")
    protected ECGoodsShipmentDetailsType ecGoodsShipmentDetails;
    @XmlElement(name = "SignatoryPersonV2Details", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.8.1")
    protected SignatoryPersonDetailsV2Type signatoryPersonV2Details;
    @XmlElement(name = "ExpressCargoDeclarationIdDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.8.1")
    protected CustomsDocumentIdWOrdinalDetailsType expressCargoDeclarationIdDetails;

    public String getExpressRegistryKindCode() {
        return expressRegistryKindCode;
    }

    public BigInteger getObjectOrdinal() {
        return objectOrdinal;
    }

    public String getDeclarationKindCode() {
        return declarationKindCode;
    }

    public XMLGregorianCalendar getEDocDateTime() {
        return eDocDateTime;
    }

    public UnifiedCodeType getCustomsProcedureCode() {
        return customsProcedureCode;
    }

    public UnifiedCodeType getPreviousCustomsProcedureModeCode() {
        return previousCustomsProcedureModeCode;
    }

    public UnifiedCodeType getDeclarationFeatureCode() {
        return declarationFeatureCode;
    }

    public String getEDocIndicatorCode() {
        return eDocIndicatorCode;
    }

    public ECGoodsShipmentDetailsType getECGoodsShipmentDetails() {
        return ecGoodsShipmentDetails;
    }

    public SignatoryPersonDetailsV2Type getSignatoryPersonV2Details() {
        return signatoryPersonV2Details;
    }

    public CustomsDocumentIdWOrdinalDetailsType getExpressCargoDeclarationIdDetails() {
        return expressCargoDeclarationIdDetails;
    }
}
