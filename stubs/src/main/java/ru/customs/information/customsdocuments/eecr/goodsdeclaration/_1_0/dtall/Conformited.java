/*
 * Holds one customs declaration record as a JAXB bean. XmlAccessType.FIELD makes JAXB read and
 * write each protected field directly, under the element name given in its @XmlElement, rather
 * than through accessor methods. Callers fill it only through the setters, each of which stores
 * its argument unchanged, with no check, copy or default. There are no getters, so the values come
 * back out only by marshalling the object. When marshalled, null fields and null or empty lists
 * produce no element, and elements are written in the order propOrder gives.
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
@XmlType(name = "Conformited", propOrder = {
    "uniqueKey",
    "correctionRegNum",
    "correctionKind",
    "fillerDTRegNumDoc",
    "fillerDTExecutionDate",
    "regNumberA",
    "regNumberC",
    "inspLNP",
    "dateC",
    "customsProcedure",
    "customsModeCode",
    "electronicDocumentSign",
    "declarationKindCode",
    "docUsageCode",
    "dealNatureCode",
    "dealFeatureCode",
    "deliveryTermsCode",
    "deliveryTermsRBCode",
    "deliveryPlace",
    "isG2EqualsG14",
    "senderOrgRegCountryCode",
    "senderOrgRegCountryShort",
    "senderOrgRegCountryDigit",
    "senderOrgUNP",
    "senderOrgName",
    "senderOrgPostalCode",
    "senderOrgRegion",
    "senderOrgCity",
    "senderOrgStreetHouse",
    "senderOrgHouse",
    "senderOrgRoomNumber",
    "senderContacts",
    "isG8EqualsG14",
    "rcvrOrgRegCountryCode",
    "rcvrOrgRegCountryShort",
    "rcvrOrgRegCountryDigit",
    "rcvrOrgUNP",
    "rcvrOrgName",
    "rcvrOrgPostalCode",
    "rcvrOrgRegion",
    "rcvrOrgCity",
    "rcvrOrgStreetHouse",
    "rcvrOrgHouse",
    "rcvrOrgRoomNumber",
    "rcvrContacts",
    "declarantOrgRegCountryCode",
    "declarantOrgRegCountryShort",
    "declarantOrgRegCountryDigit",
    "declarantOrgUNP",
    "declarantOrgName",
    "declarantRegistrationNumber",
    "declarantUeoCountryDigit",
    "declarantUeoCountryShort",
    "declarantUeoCountryCode",
    "declarantOrgPostalCode",
    "declarantOrgRegion",
    "declarantOrgCity",
    "declarantOrgStreetHouse",
    "declarantOrgHouse",
    "declarantOrgRoomNumber",
    "declarantContacts",
    "isG9EqualsG14",
    "payerOrgRegCountryCode",
    "payerOrgRegCountryShort",
    "payerOrgRegCountryDigit",
    "payerOrgUNP",
    "payerOrgName",
    "payerOrgPostalCode",
    "payerOrgRegion",
    "payerOrgCity",
    "payerOrgStreetHouse",
    "payerOrgHouse",
    "payerOrgRoomNumber",
    "payerContacts",
    "fillerIdentityCardCountryCode",
    "fillerIdentityCardCountryShort",
    "fillerIdentityCardCountryDigit",
    "fillerDTIdCardCode",
    "fillerDTIdCardNumber",
    "fillerDTIdCardDate",
    "fillerDTIdCardDateOff",
    "fillerDTSurname",
    "fillerDTName",
    "fillerDTMiddleName",
    "fillerDTPost",
    "attorney",
    "fillerDTPrDocNumber",
    "fillerDTPrDocDate",
    "fillerDTPrDocDateOff",
    "fillerCertNumber",
    "fillerContacts",
    "fillerDTContractNumber",
    "fillerDTContractDate",
    "fillerDTCertificateNumber",
    "tradeCountryCode",
    "tradeCountryDigit",
    "tradeCountryCode3",
    "dispatchCountryShort",
    "dispatchCountryCode",
    "dispatchCountryDigit",
    "destinationCountryCode",
    "destinationCountryShort",
    "destinationCountryDigit",
    "originCountryShort",
    "originCountryCode",
    "originCountryDigit",
    "contractCurrencyCodeDigit",
    "contractCurrencyCode",
    "totalInvoiceAmount",
    "currencyTotalAmount",
    "totalAmountCodeDigit",
    "totalAmountCode",
    "currencyQuantity",
    "contractCurrencyRate",
    "currencyCode",
    "currencyCodeAlpha",
    "anotherCorrections",
    "totalCustomCostCodeDigit",
    "totalCustomCostCode",
    "applyRateDate",
    "currencyUSD2",
    "currencyEUR2",
    "currencyEUROnDeclDate2",
    "dtBorderCustomsOffice",
    "dtWareLocation",
    "daTransportNationalityCode",
    "daTransportNationalityDigit",
    "transportMeansQuantity",
    "tdDATransportMeans",
    "borderTransportCode",
    "borderTransportNationalityCode",
    "borderTransportNationalityDigit",
    "borderTransportMeansQuantity",
    "dtBorderTransportMeans",
    "specificationCount",
    "specListCount",
    "placeCount",
    "containerIndicator",
    "dtWare",
    "dtDelayPayments",
    "dtGuarantee",
    "calculationDetails"
})
public class Conformited {

    // Every field name here must appear in propOrder above, and every propOrder entry must name a
    // field, or creating a JAXBContext for this class fails. When adding or renaming a field,
    // change both places together.
    @XmlElement(name = "UniqueKey")
    protected String uniqueKey;
    @XmlElement(name = "CorrectionRegNum")
    protected String correctionRegNum;
    @XmlElement(name = "CorrectionKind")
    protected String correctionKind;
    @XmlElement(name = "FillerDTRegNumDoc")
    protected String fillerDTRegNumDoc;
    @XmlElement(name = "FillerDTExecutionDate")
    protected XMLGregorianCalendar fillerDTExecutionDate;
    @XmlElement(name = "RegNumberA")
    protected String regNumberA;
    @XmlElement(name = "RegNumberC")
    protected String regNumberC;
    @XmlElement(name = "InspLNP")
    protected String inspLNP;
    @XmlElement(name = "DateC")
    protected XMLGregorianCalendar dateC;
    @XmlElement(name = "CustomsProcedure")
    protected String customsProcedure;
    @XmlElement(name = "CustomsModeCode")
    protected String customsModeCode;
    @XmlElement(name = "ElectronicDocumentSign")
    protected String electronicDocumentSign;
    @XmlElement(name = "DeclarationKindCode")
    protected String declarationKindCode;
    @XmlElement(name = "DocUsageCode")
    protected String docUsageCode;
    @XmlElement(name = "DealNatureCode")
    protected String dealNatureCode;
    @XmlElement(name = "DealFeatureCode")
    protected String dealFeatureCode;
    @XmlElement(name = "DeliveryTermsCode")
    protected String deliveryTermsCode;
    @XmlElement(name = "DeliveryTermsRBCode")
    protected String deliveryTermsRBCode;
    @XmlElement(name = "DeliveryPlace")
    protected String deliveryPlace;
    @XmlElement(name = "IsG2EqualsG14")
    protected String isG2EqualsG14;
    @XmlElement(name = "SenderOrgRegCountryCode")
    protected String senderOrgRegCountryCode;
    @XmlElement(name = "SenderOrgRegCountryShort")
    protected String senderOrgRegCountryShort;
    @XmlElement(name = "SenderOrgRegCountryDigit")
    protected String senderOrgRegCountryDigit;
    @XmlElement(name = "SenderOrgUNP")
    protected String senderOrgUNP;
    @XmlElement(name = "SenderOrgName")
    protected String senderOrgName;
    @XmlElement(name = "SenderOrgPostalCode")
    protected String senderOrgPostalCode;
    @XmlElement(name = "SenderOrgRegion")
    protected String senderOrgRegion;
    @XmlElement(name = "SenderOrgCity")
    protected String senderOrgCity;
    @XmlElement(name = "SenderOrgStreetHouse")
    protected String senderOrgStreetHouse;
    @XmlElement(name = "SenderOrgHouse")
    protected String senderOrgHouse;
    @XmlElement(name = "SenderOrgRoomNumber")
    protected String senderOrgRoomNumber;
    @XmlElement(name = "SenderContacts")
    protected List<Contacts> senderContacts;
    @XmlElement(name = "IsG8EqualsG14")
    protected String isG8EqualsG14;
    @XmlElement(name = "RcvrOrgRegCountryCode")
    protected String rcvrOrgRegCountryCode;
    @XmlElement(name = "RcvrOrgRegCountryShort")
    protected String rcvrOrgRegCountryShort;
    @XmlElement(name = "RcvrOrgRegCountryDigit")
    protected String rcvrOrgRegCountryDigit;
    @XmlElement(name = "RcvrOrgUNP")
    protected String rcvrOrgUNP;
    @XmlElement(name = "RcvrOrgName")
    protected String rcvrOrgName;
    @XmlElement(name = "RcvrOrgPostalCode")
    protected String rcvrOrgPostalCode;
    @XmlElement(name = "RcvrOrgRegion")
    protected String rcvrOrgRegion;
    @XmlElement(name = "RcvrOrgCity")
    protected String rcvrOrgCity;
    @XmlElement(name = "RcvrOrgStreetHouse")
    protected String rcvrOrgStreetHouse;
    @XmlElement(name = "RcvrOrgHouse")
    protected String rcvrOrgHouse;
    @XmlElement(name = "RcvrOrgRoomNumber")
    protected String rcvrOrgRoomNumber;
    @XmlElement(name = "RcvrContacts")
    protected List<Contacts> rcvrContacts;
    @XmlElement(name = "DeclarantOrgRegCountryCode")
    protected String declarantOrgRegCountryCode;
    @XmlElement(name = "DeclarantOrgRegCountryShort")
    protected String declarantOrgRegCountryShort;
    @XmlElement(name = "DeclarantOrgRegCountryDigit")
    protected String declarantOrgRegCountryDigit;
    @XmlElement(name = "DeclarantOrgUNP")
    protected String declarantOrgUNP;
    @XmlElement(name = "DeclarantOrgName")
    protected String declarantOrgName;
    @XmlElement(name = "DeclarantRegistrationNumber")
    protected String declarantRegistrationNumber;
    @XmlElement(name = "DeclarantUeoCountryDigit")
    protected String declarantUeoCountryDigit;
    @XmlElement(name = "DeclarantUeoCountryShort")
    protected String declarantUeoCountryShort;
    @XmlElement(name = "DeclarantUeoCountryCode")
    protected String declarantUeoCountryCode;
    @XmlElement(name = "DeclarantOrgPostalCode")
    protected String declarantOrgPostalCode;
    @XmlElement(name = "DeclarantOrgRegion")
    protected String declarantOrgRegion;
    @XmlElement(name = "DeclarantOrgCity")
    protected String declarantOrgCity;
    @XmlElement(name = "DeclarantOrgStreetHouse")
    protected String declarantOrgStreetHouse;
    @XmlElement(name = "DeclarantOrgHouse")
    protected String declarantOrgHouse;
    @XmlElement(name = "DeclarantOrgRoomNumber")
    protected String declarantOrgRoomNumber;
    @XmlElement(name = "DeclarantContacts")
    protected List<Contacts> declarantContacts;
    @XmlElement(name = "IsG9EqualsG14")
    protected String isG9EqualsG14;
    @XmlElement(name = "PayerOrgRegCountryCode")
    protected String payerOrgRegCountryCode;
    @XmlElement(name = "PayerOrgRegCountryShort")
    protected String payerOrgRegCountryShort;
    @XmlElement(name = "PayerOrgRegCountryDigit")
    protected String payerOrgRegCountryDigit;
    @XmlElement(name = "PayerOrgUNP")
    protected String payerOrgUNP;
    @XmlElement(name = "PayerOrgName")
    protected String payerOrgName;
    @XmlElement(name = "PayerOrgPostalCode")
    protected String payerOrgPostalCode;
    @XmlElement(name = "PayerOrgRegion")
    protected String payerOrgRegion;
    @XmlElement(name = "PayerOrgCity")
    protected String payerOrgCity;
    @XmlElement(name = "PayerOrgStreetHouse")
    protected String payerOrgStreetHouse;
    @XmlElement(name = "PayerOrgHouse")
    protected String payerOrgHouse;
    @XmlElement(name = "PayerOrgRoomNumber")
    protected String payerOrgRoomNumber;
    @XmlElement(name = "PayerContacts")
    protected List<Contacts> payerContacts;
    @XmlElement(name = "FillerIdentityCardCountryCode")
    protected String fillerIdentityCardCountryCode;
    @XmlElement(name = "FillerIdentityCardCountryShort")
    protected String fillerIdentityCardCountryShort;
    @XmlElement(name = "FillerIdentityCardCountryDigit")
    protected String fillerIdentityCardCountryDigit;
    @XmlElement(name = "FillerDTIdCardCode")
    protected String fillerDTIdCardCode;
    @XmlElement(name = "FillerDTIdCardNumber")
    protected String fillerDTIdCardNumber;
    @XmlElement(name = "FillerDTIdCardDate")
    protected XMLGregorianCalendar fillerDTIdCardDate;
    @XmlElement(name = "FillerDTIdCardDateOff")
    protected XMLGregorianCalendar fillerDTIdCardDateOff;
    @XmlElement(name = "FillerDTSurname")
    protected String fillerDTSurname;
    @XmlElement(name = "FillerDTName")
    protected String fillerDTName;
    @XmlElement(name = "FillerDTMiddleName")
    protected String fillerDTMiddleName;
    @XmlElement(name = "FillerDTPost")
    protected String fillerDTPost;
    @XmlElement(name = "Attorney")
    protected String attorney;
    @XmlElement(name = "FillerDTPrDocNumber")
    protected String fillerDTPrDocNumber;
    @XmlElement(name = "FillerDTPrDocDate")
    protected XMLGregorianCalendar fillerDTPrDocDate;
    @XmlElement(name = "FillerDTPrDocDateOff")
    protected XMLGregorianCalendar fillerDTPrDocDateOff;
    @XmlElement(name = "FillerCertNumber")
    protected String fillerCertNumber;
    @XmlElement(name = "FillerContacts")
    protected List<Contacts> fillerContacts;
    @XmlElement(name = "FillerDTContractNumber")
    protected String fillerDTContractNumber;
    @XmlElement(name = "FillerDTContractDate")
    protected XMLGregorianCalendar fillerDTContractDate;
    @XmlElement(name = "FillerDTCertificateNumber")
    protected String fillerDTCertificateNumber;
    @XmlElement(name = "TradeCountryCode")
    protected String tradeCountryCode;
    @XmlElement(name = "TradeCountryDigit")
    protected String tradeCountryDigit;
    @XmlElement(name = "TradeCountryCode3")
    protected String tradeCountryCode3;
    @XmlElement(name = "DispatchCountryShort")
    protected String dispatchCountryShort;
    @XmlElement(name = "DispatchCountryCode")
    protected String dispatchCountryCode;
    @XmlElement(name = "DispatchCountryDigit")
    protected String dispatchCountryDigit;
    @XmlElement(name = "DestinationCountryCode")
    protected String destinationCountryCode;
    @XmlElement(name = "DestinationCountryShort")
    protected String destinationCountryShort;
    @XmlElement(name = "DestinationCountryDigit")
    protected String destinationCountryDigit;
    @XmlElement(name = "OriginCountryShort")
    protected String originCountryShort;
    @XmlElement(name = "OriginCountryCode")
    protected String originCountryCode;
    @XmlElement(name = "OriginCountryDigit")
    protected String originCountryDigit;
    @XmlElement(name = "ContractCurrencyCodeDigit")
    protected String contractCurrencyCodeDigit;
    @XmlElement(name = "ContractCurrencyCode")
    protected String contractCurrencyCode;
    @XmlElement(name = "TotalInvoiceAmount")
    protected String totalInvoiceAmount;
    @XmlElement(name = "CurrencyTotalAmount")
    protected String currencyTotalAmount;
    @XmlElement(name = "TotalAmountCodeDigit")
    protected String totalAmountCodeDigit;
    @XmlElement(name = "TotalAmountCode")
    protected String totalAmountCode;
    @XmlElement(name = "CurrencyQuantity")
    protected String currencyQuantity;
    @XmlElement(name = "ContractCurrencyRate")
    protected String contractCurrencyRate;
    @XmlElement(name = "CurrencyCode")
    protected String currencyCode;
    @XmlElement(name = "CurrencyCodeAlpha")
    protected String currencyCodeAlpha;
    @XmlElement(name = "AnotherCorrections")
    protected String anotherCorrections;
    @XmlElement(name = "TotalCustomCostCodeDigit")
    protected String totalCustomCostCodeDigit;
    @XmlElement(name = "TotalCustomCostCode")
    protected String totalCustomCostCode;
    @XmlElement(name = "ApplyRateDate")
    protected XMLGregorianCalendar applyRateDate;
    @XmlElement(name = "CurrencyUSD2")
    protected String currencyUSD2;
    @XmlElement(name = "CurrencyEUR2")
    protected String currencyEUR2;
    @XmlElement(name = "CurrencyEUROnDeclDate2")
    protected String currencyEUROnDeclDate2;
    @XmlElement(name = "DtBorderCustomsOffice")
    protected List<DTBorderCustomsOffice> dtBorderCustomsOffice;
    @XmlElement(name = "DtWareLocation")
    protected List<DTWareLocation> dtWareLocation;
    @XmlElement(name = "DATransportNationalityCode")
    protected String daTransportNationalityCode;
    @XmlElement(name = "DATransportNationalityDigit")
    protected String daTransportNationalityDigit;
    @XmlElement(name = "TransportMeansQuantity")
    protected String transportMeansQuantity;
    @XmlElement(name = "TdDATransportMeans")
    protected List<TDDATransportMeans> tdDATransportMeans;
    @XmlElement(name = "BorderTransportCode")
    protected String borderTransportCode;
    @XmlElement(name = "BorderTransportNationalityCode")
    protected String borderTransportNationalityCode;
    @XmlElement(name = "BorderTransportNationalityDigit")
    protected String borderTransportNationalityDigit;
    @XmlElement(name = "BorderTransportMeansQuantity")
    protected String borderTransportMeansQuantity;
    @XmlElement(name = "DtBorderTransportMeans")
    protected List<DTBorderTransportMeans> dtBorderTransportMeans;
    @XmlElement(name = "SpecificationCount")
    protected String specificationCount;
    @XmlElement(name = "SpecListCount")
    protected String specListCount;
    @XmlElement(name = "PlaceCount")
    protected String placeCount;
    @XmlElement(name = "ContainerIndicator")
    protected String containerIndicator;
    @XmlElement(name = "DtWare")
    protected List<DTWare> dtWare;
    @XmlElement(name = "DtDelayPayments")
    protected List<DTDelayPayments> dtDelayPayments;
    @XmlElement(name = "DtGuarantee")
    protected List<DTGuarantee> dtGuarantee;
    @XmlElement(name = "CalculationDetails")
    protected List<CalculationDetails> calculationDetails;

    public void setUniqueKey(String value) {
        this.uniqueKey = value;
    }

    public void setCorrectionRegNum(String value) {
        this.correctionRegNum = value;
    }

    public void setCorrectionKind(String value) {
        this.correctionKind = value;
    }

    public void setFillerDTRegNumDoc(String value) {
        this.fillerDTRegNumDoc = value;
    }

    public void setFillerDTExecutionDate(XMLGregorianCalendar value) {
        this.fillerDTExecutionDate = value;
    }

    public void setRegNumberA(String value) {
        this.regNumberA = value;
    }

    public void setRegNumberC(String value) {
        this.regNumberC = value;
    }

    public void setInspLNP(String value) {
        this.inspLNP = value;
    }

    public void setDateC(XMLGregorianCalendar value) {
        this.dateC = value;
    }

    public void setCustomsProcedure(String value) {
        this.customsProcedure = value;
    }

    public void setCustomsModeCode(String value) {
        this.customsModeCode = value;
    }

    public void setElectronicDocumentSign(String value) {
        this.electronicDocumentSign = value;
    }

    public void setDeclarationKindCode(String value) {
        this.declarationKindCode = value;
    }

    public void setDocUsageCode(String value) {
        this.docUsageCode = value;
    }

    public void setDealNatureCode(String value) {
        this.dealNatureCode = value;
    }

    public void setDealFeatureCode(String value) {
        this.dealFeatureCode = value;
    }

    public void setDeliveryTermsCode(String value) {
        this.deliveryTermsCode = value;
    }

    public void setDeliveryTermsRBCode(String value) {
        this.deliveryTermsRBCode = value;
    }

    public void setDeliveryPlace(String value) {
        this.deliveryPlace = value;
    }

    public void setIsG2EqualsG14(String value) {
        this.isG2EqualsG14 = value;
    }

    public void setSenderOrgRegCountryCode(String value) {
        this.senderOrgRegCountryCode = value;
    }

    public void setSenderOrgRegCountryShort(String value) {
        this.senderOrgRegCountryShort = value;
    }

    public void setSenderOrgRegCountryDigit(String value) {
        this.senderOrgRegCountryDigit = value;
    }

    public void setSenderOrgUNP(String value) {
        this.senderOrgUNP = value;
    }

    public void setSenderOrgName(String value) {
        this.senderOrgName = value;
    }

    public void setSenderOrgPostalCode(String value) {
        this.senderOrgPostalCode = value;
    }

    public void setSenderOrgRegion(String value) {
        this.senderOrgRegion = value;
    }

    public void setSenderOrgCity(String value) {
        this.senderOrgCity = value;
    }

    public void setSenderOrgStreetHouse(String value) {
        this.senderOrgStreetHouse = value;
    }

    public void setSenderOrgHouse(String value) {
        this.senderOrgHouse = value;
    }

    public void setSenderOrgRoomNumber(String value) {
        this.senderOrgRoomNumber = value;
    }

    // The list is kept by reference, so changes the caller makes to it afterwards show up in the
    // marshalled output; the same holds for every list setter below.
    public void setSenderContacts(List<Contacts> value) {
        this.senderContacts = value;
    }

    public void setIsG8EqualsG14(String value) {
        this.isG8EqualsG14 = value;
    }

    public void setRcvrOrgRegCountryCode(String value) {
        this.rcvrOrgRegCountryCode = value;
    }

    public void setRcvrOrgRegCountryShort(String value) {
        this.rcvrOrgRegCountryShort = value;
    }

    public void setRcvrOrgRegCountryDigit(String value) {
        this.rcvrOrgRegCountryDigit = value;
    }

    public void setRcvrOrgUNP(String value) {
        this.rcvrOrgUNP = value;
    }

    public void setRcvrOrgName(String value) {
        this.rcvrOrgName = value;
    }

    public void setRcvrOrgPostalCode(String value) {
        this.rcvrOrgPostalCode = value;
    }

    public void setRcvrOrgRegion(String value) {
        this.rcvrOrgRegion = value;
    }

    public void setRcvrOrgCity(String value) {
        this.rcvrOrgCity = value;
    }

    public void setRcvrOrgStreetHouse(String value) {
        this.rcvrOrgStreetHouse = value;
    }

    public void setRcvrOrgHouse(String value) {
        this.rcvrOrgHouse = value;
    }

    public void setRcvrOrgRoomNumber(String value) {
        this.rcvrOrgRoomNumber = value;
    }

    public void setRcvrContacts(List<Contacts> value) {
        this.rcvrContacts = value;
    }

    public void setDeclarantOrgRegCountryCode(String value) {
        this.declarantOrgRegCountryCode = value;
    }

    public void setDeclarantOrgRegCountryShort(String value) {
        this.declarantOrgRegCountryShort = value;
    }

    public void setDeclarantOrgRegCountryDigit(String value) {
        this.declarantOrgRegCountryDigit = value;
    }

    public void setDeclarantOrgUNP(String value) {
        this.declarantOrgUNP = value;
    }

    public void setDeclarantOrgName(String value) {
        this.declarantOrgName = value;
    }

    public void setDeclarantRegistrationNumber(String value) {
        this.declarantRegistrationNumber = value;
    }

    public void setDeclarantUeoCountryDigit(String value) {
        this.declarantUeoCountryDigit = value;
    }

    public void setDeclarantUeoCountryShort(String value) {
        this.declarantUeoCountryShort = value;
    }

    public void setDeclarantUeoCountryCode(String value) {
        this.declarantUeoCountryCode = value;
    }

    public void setDeclarantOrgPostalCode(String value) {
        this.declarantOrgPostalCode = value;
    }

    public void setDeclarantOrgRegion(String value) {
        this.declarantOrgRegion = value;
    }

    public void setDeclarantOrgCity(String value) {
        this.declarantOrgCity = value;
    }

    public void setDeclarantOrgStreetHouse(String value) {
        this.declarantOrgStreetHouse = value;
    }

    public void setDeclarantOrgHouse(String value) {
        this.declarantOrgHouse = value;
    }

    public void setDeclarantOrgRoomNumber(String value) {
        this.declarantOrgRoomNumber = value;
    }

    public void setDeclarantContacts(List<Contacts> value) {
        this.declarantContacts = value;
    }

    public void setIsG9EqualsG14(String value) {
        this.isG9EqualsG14 = value;
    }

    public void setPayerOrgRegCountryCode(String value) {
        this.payerOrgRegCountryCode = value;
    }

    public void setPayerOrgRegCountryShort(String value) {
        this.payerOrgRegCountryShort = value;
    }

    public void setPayerOrgRegCountryDigit(String value) {
        this.payerOrgRegCountryDigit = value;
    }

    public void setPayerOrgUNP(String value) {
        this.payerOrgUNP = value;
    }

    public void setPayerOrgName(String value) {
        this.payerOrgName = value;
    }

    public void setPayerOrgPostalCode(String value) {
        this.payerOrgPostalCode = value;
    }

    public void setPayerOrgRegion(String value) {
        this.payerOrgRegion = value;
    }

    public void setPayerOrgCity(String value) {
        this.payerOrgCity = value;
    }

    public void setPayerOrgStreetHouse(String value) {
        this.payerOrgStreetHouse = value;
    }

    public void setPayerOrgHouse(String value) {
        this.payerOrgHouse = value;
    }

    public void setPayerOrgRoomNumber(String value) {
        this.payerOrgRoomNumber = value;
    }

    public void setPayerContacts(List<Contacts> value) {
        this.payerContacts = value;
    }

    public void setFillerIdentityCardCountryCode(String value) {
        this.fillerIdentityCardCountryCode = value;
    }

    public void setFillerIdentityCardCountryShort(String value) {
        this.fillerIdentityCardCountryShort = value;
    }

    public void setFillerIdentityCardCountryDigit(String value) {
        this.fillerIdentityCardCountryDigit = value;
    }

    public void setFillerDTIdCardCode(String value) {
        this.fillerDTIdCardCode = value;
    }

    public void setFillerDTIdCardNumber(String value) {
        this.fillerDTIdCardNumber = value;
    }

    public void setFillerDTIdCardDate(XMLGregorianCalendar value) {
        this.fillerDTIdCardDate = value;
    }

    public void setFillerDTIdCardDateOff(XMLGregorianCalendar value) {
        this.fillerDTIdCardDateOff = value;
    }

    public void setFillerDTSurname(String value) {
        this.fillerDTSurname = value;
    }

    public void setFillerDTName(String value) {
        this.fillerDTName = value;
    }

    public void setFillerDTMiddleName(String value) {
        this.fillerDTMiddleName = value;
    }

    public void setFillerDTPost(String value) {
        this.fillerDTPost = value;
    }

    public void setAttorney(String value) {
        this.attorney = value;
    }

    public void setFillerDTPrDocNumber(String value) {
        this.fillerDTPrDocNumber = value;
    }

    public void setFillerDTPrDocDate(XMLGregorianCalendar value) {
        this.fillerDTPrDocDate = value;
    }

    public void setFillerDTPrDocDateOff(XMLGregorianCalendar value) {
        this.fillerDTPrDocDateOff = value;
    }

    public void setFillerCertNumber(String value) {
        this.fillerCertNumber = value;
    }

    public void setFillerContacts(List<Contacts> value) {
        this.fillerContacts = value;
    }

    public void setFillerDTContractNumber(String value) {
        this.fillerDTContractNumber = value;
    }

    public void setFillerDTContractDate(XMLGregorianCalendar value) {
        this.fillerDTContractDate = value;
    }

    public void setFillerDTCertificateNumber(String value) {
        this.fillerDTCertificateNumber = value;
    }

    public void setTradeCountryCode(String value) {
        this.tradeCountryCode = value;
    }

    public void setTradeCountryDigit(String value) {
        this.tradeCountryDigit = value;
    }

    public void setTradeCountryCode3(String value) {
        this.tradeCountryCode3 = value;
    }

    public void setDispatchCountryShort(String value) {
        this.dispatchCountryShort = value;
    }

    public void setDispatchCountryCode(String value) {
        this.dispatchCountryCode = value;
    }

    public void setDispatchCountryDigit(String value) {
        this.dispatchCountryDigit = value;
    }

    public void setDestinationCountryCode(String value) {
        this.destinationCountryCode = value;
    }

    public void setDestinationCountryShort(String value) {
        this.destinationCountryShort = value;
    }

    public void setDestinationCountryDigit(String value) {
        this.destinationCountryDigit = value;
    }

    public void setOriginCountryShort(String value) {
        this.originCountryShort = value;
    }

    public void setOriginCountryCode(String value) {
        this.originCountryCode = value;
    }

    public void setOriginCountryDigit(String value) {
        this.originCountryDigit = value;
    }

    public void setContractCurrencyCodeDigit(String value) {
        this.contractCurrencyCodeDigit = value;
    }

    public void setContractCurrencyCode(String value) {
        this.contractCurrencyCode = value;
    }

    public void setTotalInvoiceAmount(String value) {
        this.totalInvoiceAmount = value;
    }

    public void setCurrencyTotalAmount(String value) {
        this.currencyTotalAmount = value;
    }

    public void setTotalAmountCodeDigit(String value) {
        this.totalAmountCodeDigit = value;
    }

    public void setTotalAmountCode(String value) {
        this.totalAmountCode = value;
    }

    public void setCurrencyQuantity(String value) {
        this.currencyQuantity = value;
    }

    public void setContractCurrencyRate(String value) {
        this.contractCurrencyRate = value;
    }

    public void setCurrencyCode(String value) {
        this.currencyCode = value;
    }

    public void setCurrencyCodeAlpha(String value) {
        this.currencyCodeAlpha = value;
    }

    public void setAnotherCorrections(String value) {
        this.anotherCorrections = value;
    }

    public void setTotalCustomCostCodeDigit(String value) {
        this.totalCustomCostCodeDigit = value;
    }

    public void setTotalCustomCostCode(String value) {
        this.totalCustomCostCode = value;
    }

    public void setApplyRateDate(XMLGregorianCalendar value) {
        this.applyRateDate = value;
    }

    public void setCurrencyUSD2(String value) {
        this.currencyUSD2 = value;
    }

    public void setCurrencyEUR2(String value) {
        this.currencyEUR2 = value;
    }

    public void setCurrencyEUROnDeclDate2(String value) {
        this.currencyEUROnDeclDate2 = value;
    }

    public void setDtBorderCustomsOffice(List<DTBorderCustomsOffice> value) {
        this.dtBorderCustomsOffice = value;
    }

    public void setDtWareLocation(List<DTWareLocation> value) {
        this.dtWareLocation = value;
    }

    public void setDATransportNationalityCode(String value) {
        this.daTransportNationalityCode = value;
    }

    public void setDATransportNationalityDigit(String value) {
        this.daTransportNationalityDigit = value;
    }

    public void setTransportMeansQuantity(String value) {
        this.transportMeansQuantity = value;
    }

    public void setTdDATransportMeans(List<TDDATransportMeans> value) {
        this.tdDATransportMeans = value;
    }

    public void setBorderTransportCode(String value) {
        this.borderTransportCode = value;
    }

    public void setBorderTransportNationalityCode(String value) {
        this.borderTransportNationalityCode = value;
    }

    public void setBorderTransportNationalityDigit(String value) {
        this.borderTransportNationalityDigit = value;
    }

    public void setBorderTransportMeansQuantity(String value) {
        this.borderTransportMeansQuantity = value;
    }

    public void setDtBorderTransportMeans(List<DTBorderTransportMeans> value) {
        this.dtBorderTransportMeans = value;
    }

    public void setSpecificationCount(String value) {
        this.specificationCount = value;
    }

    public void setSpecListCount(String value) {
        this.specListCount = value;
    }

    public void setPlaceCount(String value) {
        this.placeCount = value;
    }

    public void setContainerIndicator(String value) {
        this.containerIndicator = value;
    }

    public void setDtWare(List<DTWare> value) {
        this.dtWare = value;
    }

    public void setDtDelayPayments(List<DTDelayPayments> value) {
        this.dtDelayPayments = value;
    }

    public void setDtGuarantee(List<DTGuarantee> value) {
        this.dtGuarantee = value;
    }

    public void setCalculationDetails(List<CalculationDetails> value) {
        this.calculationDetails = value;
    }
}
