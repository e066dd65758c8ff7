package ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_2_0;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/*
 * Stand-in for the JAXB registry generated from the customs schema
 * EEC R.036 GoodsDeclaration v1.2.0; only the members the program calls.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _GoodsDeclaration_QNAME = new QName("urn:EEC:R:036:GoodsDeclaration:v1.2.0", "GoodsDeclaration");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "urn:EEC:R:036:GoodsDeclaration:v1.2.0", name = "GoodsDeclaration")
    public JAXBElement<GoodsDeclarationType> createGoodsDeclaration(GoodsDeclarationType value) {
        return new JAXBElement<GoodsDeclarationType>(_GoodsDeclaration_QNAME, GoodsDeclarationType.class, null, value);
    }

}
