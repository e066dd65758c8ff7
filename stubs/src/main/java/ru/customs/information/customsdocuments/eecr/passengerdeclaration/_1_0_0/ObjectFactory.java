package ru.customs.information.customsdocuments.eecr.passengerdeclaration._1_0_0;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/*
 * Stand-in for the JAXB registry generated from the customs schema
 * EEC R.047 PassengerDeclaration v1.0.0; only the members the program calls.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _PassengerDeclaration_QNAME = new QName("urn:EEC:R:047:PassengerDeclaration:v1.0.0", "PassengerDeclaration");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "urn:EEC:R:047:PassengerDeclaration:v1.0.0", name = "PassengerDeclaration")
    public JAXBElement<PassengerDeclarationDetailsType> createPassengerDeclaration(PassengerDeclarationDetailsType value) {
        return new JAXBElement<PassengerDeclarationDetailsType>(_PassengerDeclaration_QNAME, PassengerDeclarationDetailsType.class, null, value);
    }

}
