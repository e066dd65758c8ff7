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
@XmlType(name = "CalculationDetails", propOrder = {
    "paymentCode",
    "suma",
    "currencyCode",
    "unpcode",
    "numberDoc",
    "docDate",
    "modeCode",
    "paymentDate"
})
public class CalculationDetails {

    @XmlElement(name = "PaymentCode")
    protected String paymentCode;
    @XmlElement(name = "Suma")
    protected String suma;
    @XmlElement(name = "CurrencyCode")
    protected String currencyCode;
    @XmlElement(name = "Unpcode")
    protected String unpcode;
    @XmlElement(name = "NumberDoc")
    protected String numberDoc;
    @XmlElement(name = "DocDate")
    protected XMLGregorianCalendar docDate;
    @XmlElement(name = "ModeCode")
    protected String modeCode;
    @XmlElement(name = "PaymentDate")
    protected XMLGregorianCalendar paymentDate;

    public void setPaymentCode(String value) {
        this.paymentCode = value;
    }

    public void setSuma(String value) {
        this.suma = value;
    }

    public void setCurrencyCode(String value) {
        this.currencyCode = value;
    }

    public void setUnpcode(String value) {
        this.unpcode = value;
    }

    public void setNumberDoc(String value) {
        this.numberDoc = value;
    }

    public void setDocDate(XMLGregorianCalendar value) {
        this.docDate = value;
    }

    public void setModeCode(String value) {
        this.modeCode = value;
    }

    public void setPaymentDate(XMLGregorianCalendar value) {
        this.paymentDate = value;
    }
}
