package ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_2_0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._1_5_2.DeclarationGoodsShipmentDetailsType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC R.036 GoodsDeclaration v1.2.0; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GoodsDeclarationType", propOrder = {
    "declarationGoodsShipmentDetails"
})
public class GoodsDeclarationType {

    @XmlElement(name = "DeclarationGoodsShipmentDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.2")
    protected DeclarationGoodsShipmentDetailsType declarationGoodsShipmentDetails;

    public DeclarationGoodsShipmentDetailsType getDeclarationGoodsShipmentDetails() {
        return declarationGoodsShipmentDetails;
    }
}
