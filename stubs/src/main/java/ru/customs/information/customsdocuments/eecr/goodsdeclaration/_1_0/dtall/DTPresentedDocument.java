/*
 * Carries one presented-document entry of a declared ware as plain mutable fields. Each setter
 * stores its argument unchanged, with no format or null check. With field access and no getters,
 * JAXB reads these fields directly when marshalling, leaves out any field still null, and writes
 * the rest in propOrder.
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
@XmlType(name = "DTPresentedDocument", propOrder = {
    "prDocumentModeCode",
    "prDocumentNumber",
    "prDocumentDate",
    "providingIndicationMark",
    "prDocumentName",
    "custDocRegNumber",
    "custDocRegNumberDate",
    "prDocumentDateOn",
    "prDocumentDateOff",
    "presentingLackingDate",
    "temporaryImportDate",
    "temporaryImportCode",
    "customsPaymentModeCodeType",
    "countryCode",
    "countryCodeDigit",
    "customsCode",
    "appNumber",
    "goodsNumericLic",
    "prefCountryCodeDigit",
    "prefCountryCode",
    "prefDocId2",
    "prefDocId1",
    "prefDocId",
    "processingGoodsCost"
})
public class DTPresentedDocument {

    @XmlElement(name = "PrDocumentModeCode")
    protected String prDocumentModeCode;
    @XmlElement(name = "PrDocumentNumber")
    protected String prDocumentNumber;
    @XmlElement(name = "PrDocumentDate")
    protected XMLGregorianCalendar prDocumentDate;
    @XmlElement(name = "ProvidingIndicationMark")
    protected String providingIndicationMark;
    @XmlElement(name = "PrDocumentName")
    protected String prDocumentName;
    @XmlElement(name = "CustDocRegNumber")
    protected String custDocRegNumber;
    @XmlElement(name = "CustDocRegNumberDate")
    protected XMLGregorianCalendar custDocRegNumberDate;
    @XmlElement(name = "PrDocumentDateOn")
    protected XMLGregorianCalendar prDocumentDateOn;
    @XmlElement(name = "PrDocumentDateOff")
    protected XMLGregorianCalendar prDocumentDateOff;
    @XmlElement(name = "PresentingLackingDate")
    protected XMLGregorianCalendar presentingLackingDate;
    @XmlElement(name = "TemporaryImportDate")
    protected XMLGregorianCalendar temporaryImportDate;
    @XmlElement(name = "TemporaryImportCode")
    protected String temporaryImportCode;
    @XmlElement(name = "CustomsPaymentModeCodeType")
    protected String customsPaymentModeCodeType;
    @XmlElement(name = "CountryCode")
    protected String countryCode;
    @XmlElement(name = "CountryCodeDigit")
    protected String countryCodeDigit;
    @XmlElement(name = "CustomsCode")
    protected String customsCode;
    @XmlElement(name = "AppNumber")
    protected String appNumber;
    @XmlElement(name = "GoodsNumericLic")
    protected String goodsNumericLic;
    @XmlElement(name = "PrefCountryCodeDigit")
    protected String prefCountryCodeDigit;
    @XmlElement(name = "PrefCountryCode")
    protected String prefCountryCode;
    @XmlElement(name = "PrefDocId2")
    protected String prefDocId2;
    @XmlElement(name = "PrefDocId1")
    protected String prefDocId1;
    @XmlElement(name = "PrefDocId")
    protected String prefDocId;
    @XmlElement(name = "ProcessingGoodsCost")
    protected String processingGoodsCost;

    public void setPrDocumentModeCode(String value) {
        this.prDocumentModeCode = value;
    }

    public void setPrDocumentNumber(String value) {
        this.prDocumentNumber = value;
    }

    public void setPrDocumentDate(XMLGregorianCalendar value) {
        this.prDocumentDate = value;
    }

    public void setProvidingIndicationMark(String value) {
        this.providingIndicationMark = value;
    }

    public void setPrDocumentName(String value) {
        this.prDocumentName = value;
    }

    public void setCustDocRegNumber(String value) {
        this.custDocRegNumber = value;
    }

    public void setCustDocRegNumberDate(XMLGregorianCalendar value) {
        this.custDocRegNumberDate = value;
    }

    public void setPrDocumentDateOn(XMLGregorianCalendar value) {
        this.prDocumentDateOn = value;
    }

    public void setPrDocumentDateOff(XMLGregorianCalendar value) {
        this.prDocumentDateOff = value;
    }

    public void setPresentingLackingDate(XMLGregorianCalendar value) {
        this.presentingLackingDate = value;
    }

    public void setTemporaryImportDate(XMLGregorianCalendar value) {
        this.temporaryImportDate = value;
    }

    public void setTemporaryImportCode(String value) {
        this.temporaryImportCode = value;
    }

    public void setCustomsPaymentModeCodeType(String value) {
        this.customsPaymentModeCodeType = value;
    }

    public void setCountryCode(String value) {
        this.countryCode = value;
    }

    public void setCountryCodeDigit(String value) {
        this.countryCodeDigit = value;
    }

    public void setCustomsCode(String value) {
        this.customsCode = value;
    }

    public void setAppNumber(String value) {
        this.appNumber = value;
    }

    public void setGoodsNumericLic(String value) {
        this.goodsNumericLic = value;
    }

    public void setPrefCountryCodeDigit(String value) {
        this.prefCountryCodeDigit = value;
    }

    public void setPrefCountryCode(String value) {
        this.prefCountryCode = value;
    }

    public void setPrefDocId2(String value) {
        this.prefDocId2 = value;
    }

    public void setPrefDocId1(String value) {
        this.prefDocId1 = value;
    }

    public void setPrefDocId(String value) {
        this.prefDocId = value;
    }

    public void setProcessingGoodsCost(String value) {
        this.processingGoodsCost = value;
    }
}
