/*
 * Unlike the xjc-generated class, this stub has no setters, so JAXB fills its fields by field
 * access and an instance built in code keeps them null.
 */
package ru.customs.information.customsdocuments.eecr.common.v0_4;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC M Complex/SimpleDataObjects v0.4.14; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentityDocDetailsV3Type", propOrder = {
    "unifiedCountryCode",
    "identityDocKindCode",
    "docId",
    "docCreationDate",
    "docValidityDate"
})
public class IdentityDocDetailsV3Type {

    @XmlElement(name = "UnifiedCountryCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected UnifiedCodeType unifiedCountryCode;
    @XmlElement(name = "IdentityDocKindCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected IdentityDocKindCodeType identityDocKindCode;
    @XmlElement(name = "DocId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String docId;
    @XmlElement(name = "DocCreationDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected XMLGregorianCalendar docCreationDate;
    @XmlElement(name = "DocValidityDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected XMLGregorianCalendar docValidityDate;

    public UnifiedCodeType getUnifiedCountryCode() {
        return unifiedCountryCode;
    }

    public IdentityDocKindCodeType getIdentityDocKindCode() {
        return identityDocKindCode;
    }

    public String getDocId() {
        return docId;
    }

    public XMLGregorianCalendar getDocCreationDate() {
        return docCreationDate;
    }

    public XMLGregorianCalendar getDocValidityDate() {
        return docValidityDate;
    }
}
