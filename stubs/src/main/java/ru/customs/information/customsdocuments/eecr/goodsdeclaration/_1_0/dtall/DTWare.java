/*
 * Holds one declared ware as mutable fields: mostly strings, a few XMLGregorianCalendar dates, and
 * lists of nested entry types. They are filled only through setters that store each argument
 * unchanged, with no parsing or validation. With field access and no getters, JAXB marshalling
 * reads the fields directly, writes the elements in propOrder, and leaves out any field that is
 * still null.
 */
package ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall;

import java.util.ArrayList;
import java.util.List;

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
@XmlType(name = "DTWare", propOrder = {
    "wareNum",
    "wareFeature",
    "wareOriginCountryDigCode",
    "wareOriginCountryCode",
    "mainCustomsModeCode",
    "precedingCustomsModeCode",
    "wareTransferFeatureCode",
    "tnvedCode",
    "additionalSign",
    "intellectPropertySign",
    "licenseKindCode",
    "cimSign",
    "dtWareDescription",
    "dtWareGroupInformation",
    "dtWreipo",
    "cimMarkingFlag",
    "cimQuantity",
    "dtCIMlist",
    "dtCIMrange",
    "dtContainerNumber",
    "pakageQuantity",
    "rbCargoKind",
    "exciseCount",
    "suplWareQuantity",
    "suplMeasureUnitQualifierCode",
    "suplMeasureUnitQualifierName",
    "quantity",
    "unitMeasureUnitQualifierCode",
    "unitShort",
    "exciseQuantity",
    "exciseMeasureUnitQualifierCode",
    "unitExciseShort",
    "exciseQuantity2",
    "exciseMeasureUnitQualifierCode2",
    "unitExciseShort2",
    "stzQuantity",
    "stzMeasureUnitQualifierCode",
    "unitSTZShort",
    "grossWeightQuantity",
    "netWeightQuantity",
    "netWeightQuantity2",
    "totalGrossWeight",
    "totalNetWeight",
    "dtPrecedingDocument",
    "dtPresentedDocument",
    "invoicedCost",
    "customsCost",
    "statisticalCost",
    "customsTax",
    "customsDuty",
    "excise",
    "rate",
    "preferenceCountryDigitCode",
    "preferenceCountryCode",
    "preferenceCountryShort",
    "anotherCorrections2",
    "totalStatisticCostCodeDigit",
    "totalStatisticCostCode",
    "totalStatisticCost",
    "dtCustomPaymentsCalculation",
    "quotaQuantity",
    "quotaMeasureUnitQualifierCode",
    "quotaMeasurementName",
    "quotaQuantity2",
    "quotaMeasureUnitQualifierCode2",
    "quotaMeasurementName2",
    "dtAutoInfo",
    "transferPlace",
    "deliveryTime",
    "deliveryTimeEND",
    "oilField",
    "processingDocNumber",
    "processingDocDate",
    "nomenclature",
    "processingWareQuantity",
    "measureUnitQualifierCode",
    "measureUnitQualifierName",
    "processingPlace",
    "prcPlCountryDigit",
    "prcPlCountryCode",
    "prcPlCountryShort",
    "prcOrgPostalCode",
    "prcOrgRegion",
    "prcOrgCity",
    "prcOrgStreetHouse",
    "prcOrgHouse",
    "prcOrgRoomNumber",
    "languageCUESADCode",
    "prcOrgUNP",
    "prcOrgShortName",
    "prcOrgCountryDigit",
    "prcOrgCountryCode",
    "prcOrgCountryShort",
    "prcPlPostalCode",
    "prcPlRegion",
    "prcPlCity",
    "prcPlStreetHouse",
    "prcPlHouse",
    "prcPlRoomNumber",
    "prcOrgIdCardCode",
    "dtRateOutputWare",
    "prcOrgIdCardNumber",
    "prcOrgIdCardDate",
    "processingFIOFL",
    "prcOrgRBIdNumber",
    "deliveryTermsCode2",
    "deliveryTermsRBCode2",
    "deliveryPlace2",
    "exactNomenclCode",
    "exactName",
    "investmentCountryDigCode",
    "investmentProjectSeqId",
    "investmentProjectYear",
    "investmentGoodsListKindCode",
    "investmentProjectGoodsSeqId",
    "printMarkings"
})
public class DTWare {

    @XmlElement(name = "WareNum")
    protected String wareNum;
    @XmlElement(name = "WareFeature")
    protected String wareFeature;
    @XmlElement(name = "WareOriginCountryDigCode")
    protected String wareOriginCountryDigCode;
    @XmlElement(name = "WareOriginCountryCode")
    protected String wareOriginCountryCode;
    @XmlElement(name = "MainCustomsModeCode")
    protected String mainCustomsModeCode;
    @XmlElement(name = "PrecedingCustomsModeCode")
    protected String precedingCustomsModeCode;
    @XmlElement(name = "WareTransferFeatureCode")
    protected String wareTransferFeatureCode;
    @XmlElement(name = "TNVEDCode")
    protected String tnvedCode;
    @XmlElement(name = "AdditionalSign")
    protected String additionalSign;
    @XmlElement(name = "IntellectPropertySign")
    protected String intellectPropertySign;
    @XmlElement(name = "LicenseKindCode")
    protected String licenseKindCode;
    @XmlElement(name = "CIMSign")
    protected String cimSign;
    @XmlElement(name = "DtWareDescription")
    protected List<DTWareDescriptionTable> dtWareDescription;
    @XmlElement(name = "DtWareGroupInformation")
    protected List<DTWareGoupInformation> dtWareGroupInformation;
    @XmlElement(name = "DtWreipo")
    protected List<DTWareIpo> dtWreipo;
    @XmlElement(name = "CIMMarkingFlag")
    protected String cimMarkingFlag;
    @XmlElement(name = "CIMQuantity")
    protected String cimQuantity;
    @XmlElement(name = "DtCIMlist")
    protected List<DTCimList> dtCIMlist;
    @XmlElement(name = "DtCIMrange")
    protected List<DTCimRange> dtCIMrange;
    @XmlElement(name = "DtContainerNumber")
    protected List<DTContainerNumber> dtContainerNumber;
    @XmlElement(name = "PakageQuantity")
    protected String pakageQuantity;
    @XmlElement(name = "RBCargoKind")
    protected String rbCargoKind;
    @XmlElement(name = "ExciseCount")
    protected String exciseCount;
    @XmlElement(name = "SuplWareQuantity")
    protected String suplWareQuantity;
    @XmlElement(name = "SuplMeasureUnitQualifierCode")
    protected String suplMeasureUnitQualifierCode;
    @XmlElement(name = "SuplMeasureUnitQualifierName")
    protected String suplMeasureUnitQualifierName;
    @XmlElement(name = "Quantity")
    protected String quantity;
    @XmlElement(name = "UnitMeasureUnitQualifierCode")
    protected String unitMeasureUnitQualifierCode;
    @XmlElement(name = "UnitShort")
    protected String unitShort;
    @XmlElement(name = "ExciseQuantity")
    protected String exciseQuantity;
    @XmlElement(name = "ExciseMeasureUnitQualifierCode")
    protected String exciseMeasureUnitQualifierCode;
    @XmlElement(name = "UnitExciseShort")
    protected String unitExciseShort;
    @XmlElement(name = "ExciseQuantity2")
    protected String exciseQuantity2;
    @XmlElement(name = "ExciseMeasureUnitQualifierCode2")
    protected String exciseMeasureUnitQualifierCode2;
    @XmlElement(name = "UnitExciseShort2")
    protected String unitExciseShort2;
    @XmlElement(name = "STZQuantity")
    protected String stzQuantity;
    @XmlElement(name = "STZMeasureUnitQualifierCode")
    protected String stzMeasureUnitQualifierCode;
    @XmlElement(name = "UnitSTZShort")
    protected String unitSTZShort;
    @XmlElement(name = "GrossWeightQuantity")
    protected String grossWeightQuantity;
    @XmlElement(name = "NetWeightQuantity")
    protected String netWeightQuantity;
    @XmlElement(name = "NetWeightQuantity2")
    protected String netWeightQuantity2;
    @XmlElement(name = "TotalGrossWeight")
    protected String totalGrossWeight;
    @XmlElement(name = "TotalNetWeight")
    protected String totalNetWeight;
    @XmlElement(name = "DtPrecedingDocument")
    protected List<DTPrecedingDocument> dtPrecedingDocument;
    @XmlElement(name = "DtPresentedDocument")
    protected List<DTPresentedDocument> dtPresentedDocument;
    @XmlElement(name = "InvoicedCost")
    protected String invoicedCost;
    @XmlElement(name = "CustomsCost")
    protected String customsCost;
    @XmlElement(name = "StatisticalCost")
    protected String statisticalCost;
    @XmlElement(name = "CustomsTax")
    protected String customsTax;
    @XmlElement(name = "CustomsDuty")
    protected String customsDuty;
    @XmlElement(name = "Excise")
    protected String excise;
    @XmlElement(name = "Rate")
    protected String rate;
    @XmlElement(name = "PreferenceCountryDigitCode")
    protected String preferenceCountryDigitCode;
    @XmlElement(name = "PreferenceCountryCode")
    protected String preferenceCountryCode;
    @XmlElement(name = "PreferenceCountryShort")
    protected String preferenceCountryShort;
    @XmlElement(name = "AnotherCorrections2")
    protected String anotherCorrections2;
    @XmlElement(name = "TotalStatisticCostCodeDigit")
    protected String totalStatisticCostCodeDigit;
    @XmlElement(name = "TotalStatisticCostCode")
    protected String totalStatisticCostCode;
    @XmlElement(name = "TotalStatisticCost")
    protected String totalStatisticCost;
    @XmlElement(name = "DtCustomPaymentsCalculation")
    protected List<DTCustomPaymentsCalculation> dtCustomPaymentsCalculation;
    @XmlElement(name = "QuotaQuantity")
    protected String quotaQuantity;
    @XmlElement(name = "QuotaMeasureUnitQualifierCode")
    protected String quotaMeasureUnitQualifierCode;
    @XmlElement(name = "QuotaMeasurementName")
    protected String quotaMeasurementName;
    @XmlElement(name = "QuotaQuantity2")
    protected String quotaQuantity2;
    @XmlElement(name = "QuotaMeasureUnitQualifierCode2")
    protected String quotaMeasureUnitQualifierCode2;
    @XmlElement(name = "QuotaMeasurementName2")
    protected String quotaMeasurementName2;
    @XmlElement(name = "DtAutoInfo")
    protected List<DTAutoInfo> dtAutoInfo;
    @XmlElement(name = "TransferPlace")
    protected String transferPlace;
    @XmlElement(name = "DeliveryTime")
    protected XMLGregorianCalendar deliveryTime;
    @XmlElement(name = "DeliveryTimeEND")
    protected XMLGregorianCalendar deliveryTimeEND;
    @XmlElement(name = "OilField")
    protected String oilField;
    @XmlElement(name = "ProcessingDocNumber")
    protected String processingDocNumber;
    @XmlElement(name = "ProcessingDocDate")
    protected XMLGregorianCalendar processingDocDate;
    @XmlElement(name = "Nomenclature")
    protected String nomenclature;
    @XmlElement(name = "ProcessingWareQuantity")
    protected String processingWareQuantity;
    @XmlElement(name = "MeasureUnitQualifierCode")
    protected String measureUnitQualifierCode;
    @XmlElement(name = "MeasureUnitQualifierName")
    protected String measureUnitQualifierName;
    @XmlElement(name = "ProcessingPlace")
    protected String processingPlace;
    @XmlElement(name = "PrcPlCountryDigit")
    protected String prcPlCountryDigit;
    @XmlElement(name = "PrcPlCountryCode")
    protected String prcPlCountryCode;
    @XmlElement(name = "PrcPlCountryShort")
    protected String prcPlCountryShort;
    @XmlElement(name = "PrcOrgPostalCode")
    protected String prcOrgPostalCode;
    @XmlElement(name = "PrcOrgRegion")
    protected String prcOrgRegion;
    @XmlElement(name = "PrcOrgCity")
    protected String prcOrgCity;
    @XmlElement(name = "PrcOrgStreetHouse")
    protected String prcOrgStreetHouse;
    @XmlElement(name = "PrcOrgHouse")
    protected String prcOrgHouse;
    @XmlElement(name = "PrcOrgRoomNumber")
    protected String prcOrgRoomNumber;
    @XmlElement(name = "LanguageCUESADCode")
    protected String languageCUESADCode;
    @XmlElement(name = "PrcOrgUNP")
    protected String prcOrgUNP;
    @XmlElement(name = "PrcOrgShortName")
    protected String prcOrgShortName;
    @XmlElement(name = "PrcOrgCountryDigit")
    protected String prcOrgCountryDigit;
    @XmlElement(name = "PrcOrgCountryCode")
    protected String prcOrgCountryCode;
    @XmlElement(name = "PrcOrgCountryShort")
    protected String prcOrgCountryShort;
    @XmlElement(name = "PrcPlPostalCode")
    protected String prcPlPostalCode;
    @XmlElement(name = "PrcPlRegion")
    protected String prcPlRegion;
    @XmlElement(name = "PrcPlCity")
    protected String prcPlCity;
    @XmlElement(name = "PrcPlStreetHouse")
    protected String prcPlStreetHouse;
    @XmlElement(name = "PrcPlHouse")
    protected String prcPlHouse;
    @XmlElement(name = "PrcPlRoomNumber")
    protected String prcPlRoomNumber;
    @XmlElement(name = "PrcOrgIdCardCode")
    protected String prcOrgIdCardCode;
    @XmlElement(name = "DtRateOutputWare")
    protected List<DTRateOutputWare> dtRateOutputWare;
    @XmlElement(name = "PrcOrgIdCardNumber")
    protected String prcOrgIdCardNumber;
    @XmlElement(name = "PrcOrgIdCardDate")
    protected XMLGregorianCalendar prcOrgIdCardDate;
    @XmlElement(name = "ProcessingFIOFL")
    protected String processingFIOFL;
    @XmlElement(name = "PrcOrgRBIdNumber")
    protected String prcOrgRBIdNumber;
    @XmlElement(name = "DeliveryTermsCode2")
    protected String deliveryTermsCode2;
    @XmlElement(name = "DeliveryTermsRBCode2")
    protected String deliveryTermsRBCode2;
    @XmlElement(name = "DeliveryPlace2")
    protected String deliveryPlace2;
    @XmlElement(name = "ExactNomenclCode")
    protected String exactNomenclCode;
    @XmlElement(name = "ExactName")
    protected String exactName;
    @XmlElement(name = "InvestmentCountryDigCode")
    protected String investmentCountryDigCode;
    @XmlElement(name = "InvestmentProjectSeqId")
    protected String investmentProjectSeqId;
    @XmlElement(name = "InvestmentProjectYear")
    protected String investmentProjectYear;
    @XmlElement(name = "InvestmentGoodsListKindCode")
    protected String investmentGoodsListKindCode;
    @XmlElement(name = "InvestmentProjectGoodsSeqId")
    protected String investmentProjectGoodsSeqId;
    @XmlElement(name = "PrintMarkings")
    protected String printMarkings;

    public void setWareNum(String value) {
        this.wareNum = value;
    }

    public void setWareFeature(String value) {
        this.wareFeature = value;
    }

    public void setWareOriginCountryDigCode(String value) {
        this.wareOriginCountryDigCode = value;
    }

    public void setWareOriginCountryCode(String value) {
        this.wareOriginCountryCode = value;
    }

    public void setMainCustomsModeCode(String value) {
        this.mainCustomsModeCode = value;
    }

    public void setPrecedingCustomsModeCode(String value) {
        this.precedingCustomsModeCode = value;
    }

    public void setWareTransferFeatureCode(String value) {
        this.wareTransferFeatureCode = value;
    }

    public void setTNVEDCode(String value) {
        this.tnvedCode = value;
    }

    public void setAdditionalSign(String value) {
        this.additionalSign = value;
    }

    public void setIntellectPropertySign(String value) {
        this.intellectPropertySign = value;
    }

    public void setLicenseKindCode(String value) {
        this.licenseKindCode = value;
    }

    public void setCIMSign(String value) {
        this.cimSign = value;
    }

    // Keeps the caller's list itself, not a copy, as every list setter here does, so entries added
    // to it later still appear when the ware is marshalled; null drops all DtWareDescription
    // elements.
    public void setDtWareDescription(List<DTWareDescriptionTable> value) {
        this.dtWareDescription = value;
    }

    public void setDtWareGroupInformation(List<DTWareGoupInformation> value) {
        this.dtWareGroupInformation = value;
    }

    public void setDtWreipo(List<DTWareIpo> value) {
        this.dtWreipo = value;
    }

    public void setCIMMarkingFlag(String value) {
        this.cimMarkingFlag = value;
    }

    public void setCIMQuantity(String value) {
        this.cimQuantity = value;
    }

    public void setDtCIMlist(List<DTCimList> value) {
        this.dtCIMlist = value;
    }

    public void setDtCIMrange(List<DTCimRange> value) {
        this.dtCIMrange = value;
    }

    public void setDtContainerNumber(List<DTContainerNumber> value) {
        this.dtContainerNumber = value;
    }

    public void setPakageQuantity(String value) {
        this.pakageQuantity = value;
    }

    public void setRBCargoKind(String value) {
        this.rbCargoKind = value;
    }

    public void setExciseCount(String value) {
        this.exciseCount = value;
    }

    public void setSuplWareQuantity(String value) {
        this.suplWareQuantity = value;
    }

    public void setSuplMeasureUnitQualifierCode(String value) {
        this.suplMeasureUnitQualifierCode = value;
    }

    public void setSuplMeasureUnitQualifierName(String value) {
        this.suplMeasureUnitQualifierName = value;
    }

    public void setQuantity(String value) {
        this.quantity = value;
    }

    public void setUnitMeasureUnitQualifierCode(String value) {
        this.unitMeasureUnitQualifierCode = value;
    }

    public void setUnitShort(String value) {
        this.unitShort = value;
    }

    public void setExciseQuantity(String value) {
        this.exciseQuantity = value;
    }

    public void setExciseMeasureUnitQualifierCode(String value) {
        this.exciseMeasureUnitQualifierCode = value;
    }

    public void setUnitExciseShort(String value) {
        this.unitExciseShort = value;
    }

    public void setExciseQuantity2(String value) {
        this.exciseQuantity2 = value;
    }

    public void setExciseMeasureUnitQualifierCode2(String value) {
        this.exciseMeasureUnitQualifierCode2 = value;
    }

    public void setUnitExciseShort2(String value) {
        this.unitExciseShort2 = value;
    }

    public void setSTZQuantity(String value) {
        this.stzQuantity = value;
    }

    public void setSTZMeasureUnitQualifierCode(String value) {
        this.stzMeasureUnitQualifierCode = value;
    }

    public void setUnitSTZShort(String value) {
        this.unitSTZShort = value;
    }

    public void setGrossWeightQuantity(String value) {
        this.grossWeightQuantity = value;
    }

    public void setNetWeightQuantity(String value) {
        this.netWeightQuantity = value;
    }

    public void setNetWeightQuantity2(String value) {
        this.netWeightQuantity2 = value;
    }

    public void setTotalGrossWeight(String value) {
        this.totalGrossWeight = value;
    }

    public void setTotalNetWeight(String value) {
        this.totalNetWeight = value;
    }

    public void setDtPrecedingDocument(List<DTPrecedingDocument> value) {
        this.dtPrecedingDocument = value;
    }

    public void setDtPresentedDocument(List<DTPresentedDocument> value) {
        this.dtPresentedDocument = value;
    }

    public void setInvoicedCost(String value) {
        this.invoicedCost = value;
    }

    public void setCustomsCost(String value) {
        this.customsCost = value;
    }

    public void setStatisticalCost(String value) {
        this.statisticalCost = value;
    }

    public void setCustomsTax(String value) {
        this.customsTax = value;
    }

    public void setCustomsDuty(String value) {
        this.customsDuty = value;
    }

    public void setExcise(String value) {
        this.excise = value;
    }

    public void setRate(String value) {
        this.rate = value;
    }

    public void setPreferenceCountryDigitCode(String value) {
        this.preferenceCountryDigitCode = value;
    }

    public void setPreferenceCountryCode(String value) {
        this.preferenceCountryCode = value;
    }

    public void setPreferenceCountryShort(String value) {
        this.preferenceCountryShort = value;
    }

    public void setAnotherCorrections2(String value) {
        this.anotherCorrections2 = value;
    }

    public void setTotalStatisticCostCodeDigit(String value) {
        this.totalStatisticCostCodeDigit = value;
    }

    public void setTotalStatisticCostCode(String value) {
        this.totalStatisticCostCode = value;
    }

    public void setTotalStatisticCost(String value) {
        this.totalStatisticCost = value;
    }

    public void setDtCustomPaymentsCalculation(List<DTCustomPaymentsCalculation> value) {
        this.dtCustomPaymentsCalculation = value;
    }

    public void setQuotaQuantity(String value) {
        this.quotaQuantity = value;
    }

    public void setQuotaMeasureUnitQualifierCode(String value) {
        this.quotaMeasureUnitQualifierCode = value;
    }

    public void setQuotaMeasurementName(String value) {
        this.quotaMeasurementName = value;
    }

    public void setQuotaQuantity2(String value) {
        this.quotaQuantity2 = value;
    }

    public void setQuotaMeasureUnitQualifierCode2(String value) {
        this.quotaMeasureUnitQualifierCode2 = value;
    }

    public void setQuotaMeasurementName2(String value) {
        this.quotaMeasurementName2 = value;
    }

    public void setDtAutoInfo(List<DTAutoInfo> value) {
        this.dtAutoInfo = value;
    }

    public void setTransferPlace(String value) {
        this.transferPlace = value;
    }

    public void setDeliveryTime(XMLGregorianCalendar value) {
        this.deliveryTime = value;
    }

    public void setDeliveryTimeEND(XMLGregorianCalendar value) {
        this.deliveryTimeEND = value;
    }

    public void setOilField(String value) {
        this.oilField = value;
    }

    public void setProcessingDocNumber(String value) {
        this.processingDocNumber = value;
    }

    public void setProcessingDocDate(XMLGregorianCalendar value) {
        this.processingDocDate = value;
    }

    public void setNomenclature(String value) {
        this.nomenclature = value;
    }

    public void setProcessingWareQuantity(String value) {
        this.processingWareQuantity = value;
    }

    public void setMeasureUnitQualifierCode(String value) {
        this.measureUnitQualifierCode = value;
    }

    public void setMeasureUnitQualifierName(String value) {
        this.measureUnitQualifierName = value;
    }

    public void setProcessingPlace(String value) {
        this.processingPlace = value;
    }

    public void setPrcPlCountryDigit(String value) {
        this.prcPlCountryDigit = value;
    }

    public void setPrcPlCountryCode(String value) {
        this.prcPlCountryCode = value;
    }

    public void setPrcPlCountryShort(String value) {
        this.prcPlCountryShort = value;
    }

    public void setPrcOrgPostalCode(String value) {
        this.prcOrgPostalCode = value;
    }

    public void setPrcOrgRegion(String value) {
        this.prcOrgRegion = value;
    }

    public void setPrcOrgCity(String value) {
        this.prcOrgCity = value;
    }

    public void setPrcOrgStreetHouse(String value) {
        this.prcOrgStreetHouse = value;
    }

    public void setPrcOrgHouse(String value) {
        this.prcOrgHouse = value;
    }

    public void setPrcOrgRoomNumber(String value) {
        this.prcOrgRoomNumber = value;
    }

    public void setLanguageCUESADCode(String value) {
        this.languageCUESADCode = value;
    }

    public void setPrcOrgUNP(String value) {
        this.prcOrgUNP = value;
    }

    public void setPrcOrgShortName(String value) {
        this.prcOrgShortName = value;
    }

    public void setPrcOrgCountryDigit(String value) {
        this.prcOrgCountryDigit = value;
    }

    public void setPrcOrgCountryCode(String value) {
        this.prcOrgCountryCode = value;
    }

    public void setPrcOrgCountryShort(String value) {
        this.prcOrgCountryShort = value;
    }

    public void setPrcPlPostalCode(String value) {
        this.prcPlPostalCode = value;
    }

    public void setPrcPlRegion(String value) {
        this.prcPlRegion = value;
    }

    public void setPrcPlCity(String value) {
        this.prcPlCity = value;
    }

    public void setPrcPlStreetHouse(String value) {
        this.prcPlStreetHouse = value;
    }

    public void setPrcPlHouse(String value) {
        this.prcPlHouse = value;
    }

    public void setPrcPlRoomNumber(String value) {
        this.prcPlRoomNumber = value;
    }

    public void setPrcOrgIdCardCode(String value) {
        this.prcOrgIdCardCode = value;
    }

    public void setDtRateOutputWare(List<DTRateOutputWare> value) {
        this.dtRateOutputWare = value;
    }

    public void setPrcOrgIdCardNumber(String value) {
        this.prcOrgIdCardNumber = value;
    }

    public void setPrcOrgIdCardDate(XMLGregorianCalendar value) {
        this.prcOrgIdCardDate = value;
    }

    public void setProcessingFIOFL(String value) {
        this.processingFIOFL = value;
    }

    public void setPrcOrgRBIdNumber(String value) {
        this.prcOrgRBIdNumber = value;
    }

    public void setDeliveryTermsCode2(String value) {
        this.deliveryTermsCode2 = value;
    }

    public void setDeliveryTermsRBCode2(String value) {
        this.deliveryTermsRBCode2 = value;
    }

    public void setDeliveryPlace2(String value) {
        this.deliveryPlace2 = value;
    }

    public void setExactNomenclCode(String value) {
        this.exactNomenclCode = value;
    }

    public void setExactName(String value) {
        this.exactName = value;
    }

    public void setInvestmentCountryDigCode(String value) {
        this.investmentCountryDigCode = value;
    }

    public void setInvestmentProjectSeqId(String value) {
        this.investmentProjectSeqId = value;
    }

    public void setInvestmentProjectYear(String value) {
        this.investmentProjectYear = value;
    }

    public void setInvestmentGoodsListKindCode(String value) {
        this.investmentGoodsListKindCode = value;
    }

    public void setInvestmentProjectGoodsSeqId(String value) {
        this.investmentProjectGoodsSeqId = value;
    }

    public void setPrintMarkings(String value) {
        this.printMarkings = value;
    }
}
