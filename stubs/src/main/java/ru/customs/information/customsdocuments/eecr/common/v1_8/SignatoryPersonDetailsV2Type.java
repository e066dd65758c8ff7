package ru.customs.information.customsdocuments.eecr.common.v1_8;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common.v0_4.IdentityDocDetailsV3Type;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.8.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatoryPersonDetailsV2Type", propOrder = {
    "signingDetails",
    "identityDocV3Details",
    "powerOfAttorneyDetails"
})
public class SignatoryPersonDetailsV2Type {

    @XmlElement(name = "SigningDetails")
    protected SigningDetailsType signingDetails;
    @XmlElement(name = "IdentityDocV3Details", namespace = "urn:EEC:M:ComplexDataObjects:v0.4.14")
    protected IdentityDocDetailsV3Type identityDocV3Details;
    @XmlElement(name = "PowerOfAttorneyDetails")
    protected CADocBaseType powerOfAttorneyDetails;

    public SigningDetailsType getSigningDetails() {
        return signingDetails;
    }

    public IdentityDocDetailsV3Type getIdentityDocV3Details() {
        return identityDocV3Details;
    }

    public CADocBaseType getPowerOfAttorneyDetails() {
        return powerOfAttorneyDetails;
    }
}
