package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDSharePartItemDetailsType", propOrder = {
    "productId",
    "descriptionText"
})
public class PDSharePartItemDetailsType {

    @XmlElement(name = "ProductId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String productId;
    @XmlElement(name = "DescriptionText", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String descriptionText;

    public String getProductId() {
        return productId;
    }

    public String getDescriptionText() {
        return descriptionText;
    }
}
