/*
 * Organization name, taxpayer id, address and contact list, which JAXB fills through the fields.
 * Unlike the JAXB-generated schema classes, the three single-valued fields have no setters, so
 * outside JAXB only the contact list can be changed, through its getter.
 */
package ru.customs.information.customsdocuments.eecr.common.v1_8;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common.v0_4.CommunicationDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v0_4.SubjectAddressDetailsType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.8.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CAOrganizationType", propOrder = {
    "subjectBriefName",
    "taxpayerId",
    "subjectAddressDetails",
    "communicationDetails"
})
public class CAOrganizationType {

    @XmlElement(name = "SubjectBriefName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String subjectBriefName;
    @XmlElement(name = "TaxpayerId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String taxpayerId;
    @XmlElement(name = "SubjectAddressDetails", namespace = "urn:EEC:M:ComplexDataObjects:v0.4.14")
    protected SubjectAddressDetailsType subjectAddressDetails;
    @XmlElement(name = "CommunicationDetails", namespace = "urn:EEC:M:ComplexDataObjects:v0.4.14")
    protected List<CommunicationDetailsType> communicationDetails;

    public String getSubjectBriefName() {
        return subjectBriefName;
    }

    public String getTaxpayerId() {
        return taxpayerId;
    }

    public SubjectAddressDetailsType getSubjectAddressDetails() {
        return subjectAddressDetails;
    }

    public List<CommunicationDetailsType> getCommunicationDetails() {
        if (communicationDetails == null) {
            communicationDetails = new ArrayList<CommunicationDetailsType>();
        }
        return this.communicationDetails;
    }
}
