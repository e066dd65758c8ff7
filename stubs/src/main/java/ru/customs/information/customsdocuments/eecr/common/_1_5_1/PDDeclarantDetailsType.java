/*
 * Maps the declarant's name, identity document, addresses, birth date, document and departure and
 * destination countries. Unlike an XJC-generated class, this stub declares no setters, so every
 * single-valued field is filled only by JAXB field binding or a subclass. The address list is the
 * one field callers can change, through the live list its getter returns.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.customs.information.customsdocuments.eecr.common._0_4_10.IdentityDocDetailsV3Type;
import ru.customs.information.customsdocuments.eecr.common._0_4_10.SubjectAddressDetailsType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDDeclarantDetailsType", propOrder = {
    "firstName",
    "lastName",
    "middleName",
    "identityDocV3Details",
    "subjectAddressDetails",
    "birthDate",
    "caDocDetails",
    "departureCountryDetails",
    "destinationCountryDetails"
})
public class PDDeclarantDetailsType {

    @XmlElement(name = "FirstName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String firstName;
    @XmlElement(name = "LastName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String lastName;
    @XmlElement(name = "MiddleName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String middleName;
    @XmlElement(name = "IdentityDocV3Details", namespace = "urn:EEC:M:ComplexDataObjects:v0.4.10")
    protected IdentityDocDetailsV3Type identityDocV3Details;
    @XmlElement(name = "SubjectAddressDetails", namespace = "urn:EEC:M:ComplexDataObjects:v0.4.10")
    protected List<SubjectAddressDetailsType> subjectAddressDetails;
    @XmlElement(name = "BirthDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected XMLGregorianCalendar birthDate;
    @XmlElement(name = "CADocDetails")
    protected CADocDetailsType caDocDetails;
    @XmlElement(name = "DepartureCountryDetails")
    protected CACountryDetailsType departureCountryDetails;
    @XmlElement(name = "DestinationCountryDetails")
    protected CACountryDetailsType destinationCountryDetails;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public IdentityDocDetailsV3Type getIdentityDocV3Details() {
        return identityDocV3Details;
    }

    public List<SubjectAddressDetailsType> getSubjectAddressDetails() {
        if (subjectAddressDetails == null) {
            subjectAddressDetails = new ArrayList<SubjectAddressDetailsType>();
        }
        return this.subjectAddressDetails;
    }

    public XMLGregorianCalendar getBirthDate() {
        return birthDate;
    }

    public CADocDetailsType getCADocDetails() {
        return caDocDetails;
    }

    public CACountryDetailsType getDepartureCountryDetails() {
        return departureCountryDetails;
    }

    public CACountryDetailsType getDestinationCountryDetails() {
        return destinationCountryDetails;
    }
}
