/*
 * Preceding document kind, id details, item ordinal and goods details, which JAXB sets through the
 * fields; unlike the JAXB-generated schema classes, it has no setters.
 */
package ru.customs.information.customsdocuments.eecr.common.v1_8;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common.v0_4.UnifiedCodeType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.8.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECPrecedingDocDetailsType", propOrder = {
    "docKindCode",
    "customsDocIdDetails",
    "consignmentItemOrdinal",
    "precedingGoodsDetails"
})
public class ECPrecedingDocDetailsType {

    @XmlElement(name = "DocKindCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected UnifiedCodeType docKindCode;
    @XmlElement(name = "CustomsDocIdDetails")
    protected CustomsDocumentIdWOrdinalDetailsType customsDocIdDetails;
    @XmlElement(name = "ConsignmentItemOrdinal", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.8.1")
    protected BigInteger consignmentItemOrdinal;
    @XmlElement(name = "PrecedingGoodsDetails")
    protected PrecedingGoodsDetaisType precedingGoodsDetails;

    public UnifiedCodeType getDocKindCode() {
        return docKindCode;
    }

    public CustomsDocumentIdWOrdinalDetailsType getCustomsDocIdDetails() {
        return customsDocIdDetails;
    }

    public BigInteger getConsignmentItemOrdinal() {
        return consignmentItemOrdinal;
    }

    public PrecedingGoodsDetaisType getPrecedingGoodsDetails() {
        return precedingGoodsDetails;
    }
}
