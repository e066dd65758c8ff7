/*
 * Unlike the xjc-generated class, this stub declares no setters for its single-valued fields, so
 * JAXB fills them by field access and an instance built in code keeps them null.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._0_4_11.UnifiedPhysicalMeasureType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.2; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PIARConsignmentItemDetailsType", propOrder = {
    "commodityCode",
    "goodsDescriptionText",
    "unifiedGrossMassMeasure",
    "goodsMeasureDetails",
    "cargoPackagePalletDetails",
    "piGoodsDocDetails"
})
public class PIARConsignmentItemDetailsType {

    @XmlElement(name = "CommodityCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.11")
    protected String commodityCode;
    @XmlElement(name = "GoodsDescriptionText", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected List<String> goodsDescriptionText;
    @XmlElement(name = "UnifiedGrossMassMeasure", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.11")
    protected UnifiedPhysicalMeasureType unifiedGrossMassMeasure;
    @XmlElement(name = "GoodsMeasureDetails")
    protected GoodsMeasureDetailsType goodsMeasureDetails;
    @XmlElement(name = "CargoPackagePalletDetails")
    protected CargoPackagePalletDetailsType cargoPackagePalletDetails;
    @XmlElement(name = "PIGoodsDocDetails")
    protected List<PIPresentedDocDetailsType> piGoodsDocDetails;

    public String getCommodityCode() {
        return commodityCode;
    }

    public List<String> getGoodsDescriptionText() {
        if (goodsDescriptionText == null) {
            goodsDescriptionText = new ArrayList<String>();
        }
        return this.goodsDescriptionText;
    }

    public UnifiedPhysicalMeasureType getUnifiedGrossMassMeasure() {
        return unifiedGrossMassMeasure;
    }

    public GoodsMeasureDetailsType getGoodsMeasureDetails() {
        return goodsMeasureDetails;
    }

    public CargoPackagePalletDetailsType getCargoPackagePalletDetails() {
        return cargoPackagePalletDetails;
    }

    public List<PIPresentedDocDetailsType> getPIGoodsDocDetails() {
        if (piGoodsDocDetails == null) {
            piGoodsDocDetails = new ArrayList<PIPresentedDocDetailsType>();
        }
        return this.piGoodsDocDetails;
    }
}
