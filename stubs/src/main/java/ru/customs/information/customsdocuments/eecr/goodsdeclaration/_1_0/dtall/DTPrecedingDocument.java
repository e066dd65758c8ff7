/*
 * Eighteen fields set through setters only. FIELD access makes marshalling read the fields
 * directly, not the setters, and write them in propOrder sequence to the elements named in their
 * annotations. Only RawApplicationDate is an XMLGregorianCalendar; every rate, quantity, weight
 * and cost is a String, so the text a caller passes is written as given. Any field left null
 * produces no element.
 */
package ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * of the DT XML report (dtall); only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DTPrecedingDocument", propOrder = {
    "modeCode",
    "precedingDocumentName",
    "precedingDocumentID",
    "netWeightQuantityPrecedingDocument",
    "goodsQuantity",
    "measureUnitQualifierCode",
    "measureUnitQualifierName",
    "customCost",
    "basisMeasureUnitQualifierCode",
    "dutyRate",
    "dutyCurrencyCode",
    "exciseRate",
    "exciseCurrencyCode",
    "exciseModeCode",
    "taxRate",
    "dutyRatePercent",
    "rawApplicationDate",
    "currencyRate"
})
public class DTPrecedingDocument {

    @XmlElement(name = "ModeCode")
    protected String modeCode;
    @XmlElement(name = "PrecedingDocumentName")
    protected String precedingDocumentName;
    @XmlElement(name = "PrecedingDocumentID")
    protected String precedingDocumentID;
    @XmlElement(name = "NetWeightQuantityPrecedingDocument")
    protected String netWeightQuantityPrecedingDocument;
    @XmlElement(name = "GoodsQuantity")
    protected String goodsQuantity;
    @XmlElement(name = "MeasureUnitQualifierCode")
    protected String measureUnitQualifierCode;
    @XmlElement(name = "MeasureUnitQualifierName")
    protected String measureUnitQualifierName;
    @XmlElement(name = "CustomCost")
    protected String customCost;
    @XmlElement(name = "BasisMeasureUnitQualifierCode")
    protected String basisMeasureUnitQualifierCode;
    @XmlElement(name = "DutyRate")
    protected String dutyRate;
    @XmlElement(name = "DutyCurrencyCode")
    protected String dutyCurrencyCode;
    @XmlElement(name = "ExciseRate")
    protected String exciseRate;
    @XmlElement(name = "ExciseCurrencyCode")
    protected String exciseCurrencyCode;
    @XmlElement(name = "ExciseModeCode")
    protected String exciseModeCode;
    @XmlElement(name = "TaxRate")
    protected String taxRate;
    @XmlElement(name = "DutyRatePercent")
    protected String dutyRatePercent;
    @XmlElement(name = "RawApplicationDate")
    protected XMLGregorianCalendar rawApplicationDate;
    @XmlElement(name = "CurrencyRate")
    protected String currencyRate;

    public void setModeCode(String value) {
        this.modeCode = value;
    }

    public void setPrecedingDocumentName(String value) {
        this.precedingDocumentName = value;
    }

    public void setPrecedingDocumentID(String value) {
        this.precedingDocumentID = value;
    }

    public void setNetWeightQuantityPrecedingDocument(String value) {
        this.netWeightQuantityPrecedingDocument = value;
    }

    public void setGoodsQuantity(String value) {
        this.goodsQuantity = value;
    }

    public void setMeasureUnitQualifierCode(String value) {
        this.measureUnitQualifierCode = value;
    }

    public void setMeasureUnitQualifierName(String value) {
        this.measureUnitQualifierName = value;
    }

    public void setCustomCost(String value) {
        this.customCost = value;
    }

    public void setBasisMeasureUnitQualifierCode(String value) {
        this.basisMeasureUnitQualifierCode = value;
    }

    public void setDutyRate(String value) {
        this.dutyRate = value;
    }

    public void setDutyCurrencyCode(String value) {
        this.dutyCurrencyCode = value;
    }

    public void setExciseRate(String value) {
        this.exciseRate = value;
    }

    public void setExciseCurrencyCode(String value) {
        this.exciseCurrencyCode = value;
    }

    public void setExciseModeCode(String value) {
        this.exciseModeCode = value;
    }

    public void setTaxRate(String value) {
        this.taxRate = value;
    }

    public void setDutyRatePercent(String value) {
        this.dutyRatePercent = value;
    }

    public void setRawApplicationDate(XMLGregorianCalendar value) {
        this.rawApplicationDate = value;
    }

    public void setCurrencyRate(String value) {
        this.currencyRate = value;
    }
}
