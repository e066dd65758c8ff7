package ru.customs.information.customsdocuments.eecr.common._1_5_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.2; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeclarationGoodsShipmentDetailsType", propOrder = {
    "declarationGoodsItemDetails"
})
public class DeclarationGoodsShipmentDetailsType {

    @XmlElement(name = "DeclarationGoodsItemDetails")
    protected List<DeclarationGoodsItemDetailsType> declarationGoodsItemDetails;

    public List<DeclarationGoodsItemDetailsType> getDeclarationGoodsItemDetails() {
        if (declarationGoodsItemDetails == null) {
            declarationGoodsItemDetails = new ArrayList<DeclarationGoodsItemDetailsType>();
        }
        return this.declarationGoodsItemDetails;
    }
}
