package ru.customs.information.customsdocuments.eccr.expresscargodeclaration._2_1_0;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/*
 * Stand-in for the JAXB registry generated from the customs schema
 * EEC R.043 ExpressCargoDeclaration v2.1.0; only the members the program calls.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ExpressCargoDeclaration_QNAME = new QName("urn:EEC:R:043:ExpressCargoDeclaration:v2.1.0", "ExpressCargoDeclaration");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "urn:EEC:R:043:ExpressCargoDeclaration:v2.1.0", name = "ExpressCargoDeclaration")
    public JAXBElement<ExpressCargoDeclarationType> createExpressCargoDeclaration(ExpressCargoDeclarationType value) {
        return new JAXBElement<ExpressCargoDeclarationType>(_ExpressCargoDeclaration_QNAME, ExpressCargoDeclarationType.class, null, value);
    }

}
