/*
 * Unlike the xjc-generated class, which has a setter per field, this stub has getters only; JAXB
 * fills its fields directly through field access.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._0_4_11.SubjectAddressDetailsType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.2; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperatorDetailsType", propOrder = {
    "subjectBriefName",
    "taxpayerId",
    "subjectAddressDetails",
    "airlineId"
})
public class OperatorDetailsType {

    @XmlElement(name = "SubjectBriefName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.11")
    protected String subjectBriefName;
    @XmlElement(name = "TaxpayerId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.11")
    protected String taxpayerId;
    @XmlElement(name = "SubjectAddressDetails", namespace = "urn:EEC:M:ComplexDataObjects:v0.4.11")
    protected SubjectAddressDetailsType subjectAddressDetails;
    @XmlElement(name = "AirlineId", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected String airlineId;

    public String getSubjectBriefName() {
        return subjectBriefName;
    }

    public String getTaxpayerId() {
        return taxpayerId;
    }

    public SubjectAddressDetailsType getSubjectAddressDetails() {
        return subjectAddressDetails;
    }

    public String getAirlineId() {
        return airlineId;
    }
}
