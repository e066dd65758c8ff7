package ru.customs.information.customsdocuments.esadout_cu._5_12;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/*
 * Stand-in for the JAXB registry generated from the customs schema
 * customs.ru ESADout_CU 5.12.0; only the members the program calls.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ESADoutCU_QNAME = new QName("urn:customs.ru:Information:CustomsDocuments:ESADout_CU:5.12.0", "ESADout_CU");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "urn:customs.ru:Information:CustomsDocuments:ESADout_CU:5.12.0", name = "ESADout_CU")
    public JAXBElement<ESADoutCUType> createESADoutCU(ESADoutCUType value) {
        return new JAXBElement<ESADoutCUType>(_ESADoutCU_QNAME, ESADoutCUType.class, null, value);
    }

}
