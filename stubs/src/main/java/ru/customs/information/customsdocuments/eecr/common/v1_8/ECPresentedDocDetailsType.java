/*
 * Presented document data, which JAXB sets through the fields: kind, id, three dates, country,
 * issuing authority, and presenting and source details. Unlike the JAXB-generated schema classes,
 * none of the ten fields has a setter and none is a list, so this class offers no way to change an
 * instance after unmarshalling.
 */
package ru.customs.information.customsdocuments.eecr.common.v1_8;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.customs.information.customsdocuments.eecr.common.v0_4.UnifiedCodeType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.8.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECPresentedDocDetailsType", propOrder = {
    "docKindCode",
    "docId",
    "docCreationDate",
    "docStartDate",
    "docValidityDate",
    "unifiedCountryCode",
    "authorityName",
    "authorityId",
    "documentPresentingDetails",
    "informationSourceDetails"
})
public class ECPresentedDocDetailsType {

    @XmlElement(name = "DocKindCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected UnifiedCodeType docKindCode;
    @XmlElement(name = "DocId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String docId;
    @XmlElement(name = "DocCreationDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected XMLGregorianCalendar docCreationDate;
    @XmlElement(name = "DocStartDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected XMLGregorianCalendar docStartDate;
    @XmlElement(name = "DocValidityDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected XMLGregorianCalendar docValidityDate;
    @XmlElement(name = "UnifiedCountryCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected UnifiedCodeType unifiedCountryCode;
    @XmlElement(name = "AuthorityName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String authorityName;
    @XmlElement(name = "AuthorityId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String authorityId;
    @XmlElement(name = "DocumentPresentingDetails")
    protected DocumentPresentingDetailsType documentPresentingDetails;
    @XmlElement(name = "InformationSourceDetails")
    protected InformationSourceDetailsType informationSourceDetails;

    public UnifiedCodeType getDocKindCode() {
        return docKindCode;
    }

    public String getDocId() {
        return docId;
    }

    public XMLGregorianCalendar getDocCreationDate() {
        return docCreationDate;
    }

    public XMLGregorianCalendar getDocStartDate() {
        return docStartDate;
    }

    public XMLGregorianCalendar getDocValidityDate() {
        return docValidityDate;
    }

    public UnifiedCodeType getUnifiedCountryCode() {
        return unifiedCountryCode;
    }

    public String getAuthorityName() {
        return authorityName;
    }

    public String getAuthorityId() {
        return authorityId;
    }

    public DocumentPresentingDetailsType getDocumentPresentingDetails() {
        return documentPresentingDetails;
    }

    public InformationSourceDetailsType getInformationSourceDetails() {
        return informationSourceDetails;
    }
}
