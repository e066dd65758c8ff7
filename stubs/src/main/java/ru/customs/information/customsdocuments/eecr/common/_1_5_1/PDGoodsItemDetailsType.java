/*
 * Maps one declared goods item: description lines, net mass, measure, trade, brand and model
 * names, product id, value and presented documents. Unlike an XJC-generated class, this stub has
 * no setters, so its single-valued fields come only from JAXB field binding. The description and
 * document lists can be changed through the live lists their getters return.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._0_4_10.UnifiedPhysicalMeasureType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDGoodsItemDetailsType", propOrder = {
    "goodsDescriptionText",
    "unifiedNetMassMeasure",
    "goodsMeasureDetails",
    "tradeMarkName",
    "productMarkName",
    "productModelName",
    "productId",
    "caValueAmount",
    "caPresentedDocDetails"
})
public class PDGoodsItemDetailsType {

    @XmlElement(name = "GoodsDescriptionText", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected List<String> goodsDescriptionText;
    @XmlElement(name = "UnifiedNetMassMeasure", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected UnifiedPhysicalMeasureType unifiedNetMassMeasure;
    @XmlElement(name = "GoodsMeasureDetails")
    protected GoodsMeasureDetailsType goodsMeasureDetails;
    @XmlElement(name = "TradeMarkName", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected String tradeMarkName;
    @XmlElement(name = "ProductMarkName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String productMarkName;
    @XmlElement(name = "ProductModelName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String productModelName;
    @XmlElement(name = "ProductId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String productId;
    @XmlElement(name = "CAValueAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected PaymentAmountWithCurrencyType caValueAmount;
    @XmlElement(name = "CAPresentedDocDetails")
    protected List<CADocDetailsType> caPresentedDocDetails;

    public List<String> getGoodsDescriptionText() {
        if (goodsDescriptionText == null) {
            goodsDescriptionText = new ArrayList<String>();
        }
        return this.goodsDescriptionText;
    }

    public UnifiedPhysicalMeasureType getUnifiedNetMassMeasure() {
        return unifiedNetMassMeasure;
    }

    public GoodsMeasureDetailsType getGoodsMeasureDetails() {
        return goodsMeasureDetails;
    }

    public String getTradeMarkName() {
        return tradeMarkName;
    }

    public String getProductMarkName() {
        return productMarkName;
    }

    public String getProductModelName() {
        return productModelName;
    }

    public String getProductId() {
        return productId;
    }

    public PaymentAmountWithCurrencyType getCAValueAmount() {
        return caValueAmount;
    }

    public List<CADocDetailsType> getCAPresentedDocDetails() {
        if (caPresentedDocDetails == null) {
            caPresentedDocDetails = new ArrayList<CADocDetailsType>();
        }
        return this.caPresentedDocDetails;
    }
}
