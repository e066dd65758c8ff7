/*
 * Only setters are given for these fields, whereas xjc output pairs each field with a getter. Code
 * built against this stub can fill a group-information row but cannot read it back. Marshalling
 * still works, because FIELD access makes JAXB read the fields directly.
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
@XmlType(name = "DTWareGoupInformation", propOrder = {
    "description",
    "positionNumber",
    "manufacturer",
    "tradeMark",
    "goodsMark",
    "goodsModel",
    "goodsMarking",
    "goodsStandard",
    "serialNumber",
    "goodsSort",
    "dateIssue",
    "goodsQuantity",
    "allowanceLengthQuantity",
    "allowanceLengthUnitShort",
    "allowanceLengthUnitCode",
    "allowanceWidthQuantity",
    "allowanceWidthUnitShort",
    "allowanceWidthUnitCode",
    "allowanceHeightQuantity",
    "allowanceHeightUnitShort",
    "allowanceHeightUnitCode",
    "deviationLengthQuantity",
    "deviationLengthUnitShort",
    "deviationLengthUnitCode",
    "deviationWidthQuantity",
    "deviationWidthUnitShort",
    "deviationWidthUnitCode",
    "deviationHeightQuantity",
    "deviationHeightUnitShort",
    "deviationHeightUnitCode",
    "diameterMinRangeQuantity",
    "diameterMaxRangeQuantity",
    "contractVolumeQuantity",
    "contractVolumeUnitShort",
    "contractVolumeUnitCode",
    "factVolumeQuantity",
    "factVolumeUnitShort",
    "factVolumeUnitCode",
    "measureUnitQualifierCode",
    "measureUnitQualifierName"
})
public class DTWareGoupInformation {

    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "PositionNumber")
    protected String positionNumber;
    @XmlElement(name = "Manufacturer")
    protected String manufacturer;
    @XmlElement(name = "TradeMark")
    protected String tradeMark;
    @XmlElement(name = "GoodsMark")
    protected String goodsMark;
    @XmlElement(name = "GoodsModel")
    protected String goodsModel;
    @XmlElement(name = "GoodsMarking")
    protected String goodsMarking;
    @XmlElement(name = "GoodsStandard")
    protected String goodsStandard;
    @XmlElement(name = "SerialNumber")
    protected String serialNumber;
    @XmlElement(name = "GoodsSort")
    protected String goodsSort;
    @XmlElement(name = "DateIssue")
    protected XMLGregorianCalendar dateIssue;
    @XmlElement(name = "GoodsQuantity")
    protected String goodsQuantity;
    @XmlElement(name = "AllowanceLengthQuantity")
    protected String allowanceLengthQuantity;
    @XmlElement(name = "AllowanceLengthUnitShort")
    protected String allowanceLengthUnitShort;
    @XmlElement(name = "AllowanceLengthUnitCode")
    protected String allowanceLengthUnitCode;
    @XmlElement(name = "AllowanceWidthQuantity")
    protected String allowanceWidthQuantity;
    @XmlElement(name = "AllowanceWidthUnitShort")
    protected String allowanceWidthUnitShort;
    @XmlElement(name = "AllowanceWidthUnitCode")
    protected String allowanceWidthUnitCode;
    @XmlElement(name = "AllowanceHeightQuantity")
    protected String allowanceHeightQuantity;
    @XmlElement(name = "AllowanceHeightUnitShort")
    protected String allowanceHeightUnitShort;
    @XmlElement(name = "AllowanceHeightUnitCode")
    protected String allowanceHeightUnitCode;
    @XmlElement(name = "DeviationLengthQuantity")
    protected String deviationLengthQuantity;
    @XmlElement(name = "DeviationLengthUnitShort")
    protected String deviationLengthUnitShort;
    @XmlElement(name = "DeviationLengthUnitCode")
    protected String deviationLengthUnitCode;
    @XmlElement(name = "DeviationWidthQuantity")
    protected String deviationWidthQuantity;
    @XmlElement(name = "DeviationWidthUnitShort")
    protected String deviationWidthUnitShort;
    @XmlElement(name = "DeviationWidthUnitCode")
    protected String deviationWidthUnitCode;
    @XmlElement(name = "DeviationHeightQuantity")
    protected String deviationHeightQuantity;
    @XmlElement(name = "DeviationHeightUnitShort")
    protected String deviationHeightUnitShort;
    @XmlElement(name = "DeviationHeightUnitCode")
    protected String deviationHeightUnitCode;
    @XmlElement(name = "DiameterMinRangeQuantity")
    protected String diameterMinRangeQuantity;
    @XmlElement(name = "DiameterMaxRangeQuantity")
    protected String diameterMaxRangeQuantity;
    @XmlElement(name = "ContractVolumeQuantity")
    protected String contractVolumeQuantity;
    @XmlElement(name = "ContractVolumeUnitShort")
    protected String contractVolumeUnitShort;
    @XmlElement(name = "ContractVolumeUnitCode")
    protected String contractVolumeUnitCode;
    @XmlElement(name = "FactVolumeQuantity")
    protected String factVolumeQuantity;
    @XmlElement(name = "FactVolumeUnitShort")
    protected String factVolumeUnitShort;
    @XmlElement(name = "FactVolumeUnitCode")
    protected String factVolumeUnitCode;
    @XmlElement(name = "MeasureUnitQualifierCode")
    protected String measureUnitQualifierCode;
    @XmlElement(name = "MeasureUnitQualifierName")
    protected String measureUnitQualifierName;

    public void setDescription(String value) {
        this.description = value;
    }

    public void setPositionNumber(String value) {
        this.positionNumber = value;
    }

    public void setManufacturer(String value) {
        this.manufacturer = value;
    }

    public void setTradeMark(String value) {
        this.tradeMark = value;
    }

    public void setGoodsMark(String value) {
        this.goodsMark = value;
    }

    public void setGoodsModel(String value) {
        this.goodsModel = value;
    }

    public void setGoodsMarking(String value) {
        this.goodsMarking = value;
    }

    public void setGoodsStandard(String value) {
        this.goodsStandard = value;
    }

    public void setSerialNumber(String value) {
        this.serialNumber = value;
    }

    public void setGoodsSort(String value) {
        this.goodsSort = value;
    }

    public void setDateIssue(XMLGregorianCalendar value) {
        this.dateIssue = value;
    }

    public void setGoodsQuantity(String value) {
        this.goodsQuantity = value;
    }

    public void setAllowanceLengthQuantity(String value) {
        this.allowanceLengthQuantity = value;
    }

    public void setAllowanceLengthUnitShort(String value) {
        this.allowanceLengthUnitShort = value;
    }

    public void setAllowanceLengthUnitCode(String value) {
        this.allowanceLengthUnitCode = value;
    }

    public void setAllowanceWidthQuantity(String value) {
        this.allowanceWidthQuantity = value;
    }

    public void setAllowanceWidthUnitShort(String value) {
        this.allowanceWidthUnitShort = value;
    }

    public void setAllowanceWidthUnitCode(String value) {
        this.allowanceWidthUnitCode = value;
    }

    public void setAllowanceHeightQuantity(String value) {
        this.allowanceHeightQuantity = value;
    }

    public void setAllowanceHeightUnitShort(String value) {
        this.allowanceHeightUnitShort = value;
    }

    public void setAllowanceHeightUnitCode(String value) {
        this.allowanceHeightUnitCode = value;
    }

    public void setDeviationLengthQuantity(String value) {
        this.deviationLengthQuantity = value;
    }

    public void setDeviationLengthUnitShort(String value) {
        this.deviationLengthUnitShort = value;
    }

    public void setDeviationLengthUnitCode(String value) {
        this.deviationLengthUnitCode = value;
    }

    public void setDeviationWidthQuantity(String value) {
        this.deviationWidthQuantity = value;
    }

    public void setDeviationWidthUnitShort(String value) {
        this.deviationWidthUnitShort = value;
    }

    public void setDeviationWidthUnitCode(String value) {
        this.deviationWidthUnitCode = value;
    }

    public void setDeviationHeightQuantity(String value) {
        this.deviationHeightQuantity = value;
    }

    public void setDeviationHeightUnitShort(String value) {
        this.deviationHeightUnitShort = value;
    }

    public void setDeviationHeightUnitCode(String value) {
        this.deviationHeightUnitCode = value;
    }

    public void setDiameterMinRangeQuantity(String value) {
        this.diameterMinRangeQuantity = value;
    }

    public void setDiameterMaxRangeQuantity(String value) {
        this.diameterMaxRangeQuantity = value;
    }

    public void setContractVolumeQuantity(String value) {
        this.contractVolumeQuantity = value;
    }

    public void setContractVolumeUnitShort(String value) {
        this.contractVolumeUnitShort = value;
    }

    public void setContractVolumeUnitCode(String value) {
        this.contractVolumeUnitCode = value;
    }

    public void setFactVolumeQuantity(String value) {
        this.factVolumeQuantity = value;
    }

    public void setFactVolumeUnitShort(String value) {
        this.factVolumeUnitShort = value;
    }

    public void setFactVolumeUnitCode(String value) {
        this.factVolumeUnitCode = value;
    }

    public void setMeasureUnitQualifierCode(String value) {
        this.measureUnitQualifierCode = value;
    }

    public void setMeasureUnitQualifierName(String value) {
        this.measureUnitQualifierName = value;
    }
}
