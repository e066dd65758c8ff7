package ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_1_0;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/*
 * Stand-in for the JAXB registry generated from the customs schema
 * EEC R.040 AirPreliminaryInformation v1.1.0; only the members the program calls.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _AirPreliminaryInformation_QNAME = new QName("urn:EEC:R:040:AirPreliminaryInformation:v1.1.0", "AirPreliminaryInformation");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "urn:EEC:R:040:AirPreliminaryInformation:v1.1.0", name = "AirPreliminaryInformation")
    public JAXBElement<AirPreliminaryInformationType> createAirPreliminaryInformation(AirPreliminaryInformationType value) {
        return new JAXBElement<AirPreliminaryInformationType>(_AirPreliminaryInformation_QNAME, AirPreliminaryInformationType.class, null, value);
    }

}
