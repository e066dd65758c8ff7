/*
 * Maps the transfer purpose code, the declared category details and the goods lists; unlike XJC
 * output, this stub has no setters for the two single fields.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDGoodsDetailsType", propOrder = {
    "pdTransferPurposeCode",
    "pdDeclaredGoodsInfoDetails",
    "pdGoodsListDetails"
})
public class PDGoodsDetailsType {

    @XmlElement(name = "PDTransferPurposeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected String pdTransferPurposeCode;
    @XmlElement(name = "PDDeclaredGoodsInfoDetails")
    protected PDDeclaredGoodsCategoryDetailsType pdDeclaredGoodsInfoDetails;
    @XmlElement(name = "PDGoodsListDetails")
    protected List<PDGoodsListDetailsType> pdGoodsListDetails;

    public String getPDTransferPurposeCode() {
        return pdTransferPurposeCode;
    }

    public PDDeclaredGoodsCategoryDetailsType getPDDeclaredGoodsInfoDetails() {
        return pdDeclaredGoodsInfoDetails;
    }

    public List<PDGoodsListDetailsType> getPDGoodsListDetails() {
        if (pdGoodsListDetails == null) {
            pdGoodsListDetails = new ArrayList<PDGoodsListDetailsType>();
        }
        return this.pdGoodsListDetails;
    }
}
