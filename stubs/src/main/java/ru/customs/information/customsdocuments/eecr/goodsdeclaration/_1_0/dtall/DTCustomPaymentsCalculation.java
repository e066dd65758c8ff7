/*
 * Thirteen fields set through setters only. All are Strings except RateUseDate, an
 * XMLGregorianCalendar, so amounts and counts such as PaymentSum or NumberDays are stored as text
 * and marshalled as given. Any field left null produces no element.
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
@XmlType(name = "DTCustomPaymentsCalculation", propOrder = {
    "currencyCode",
    "mode",
    "basis",
    "rate2",
    "unit",
    "paymentSum",
    "paymentCurrencyCode",
    "code",
    "rateUseDate",
    "numberDays",
    "numberStages",
    "numberMonths",
    "lineNumber"
})
public class DTCustomPaymentsCalculation {

    @XmlElement(name = "CurrencyCode")
    protected String currencyCode;
    @XmlElement(name = "Mode")
    protected String mode;
    @XmlElement(name = "Basis")
    protected String basis;
    @XmlElement(name = "Rate2")
    protected String rate2;
    @XmlElement(name = "Unit")
    protected String unit;
    @XmlElement(name = "PaymentSum")
    protected String paymentSum;
    @XmlElement(name = "PaymentCurrencyCode")
    protected String paymentCurrencyCode;
    @XmlElement(name = "Code")
    protected String code;
    @XmlElement(name = "RateUseDate")
    protected XMLGregorianCalendar rateUseDate;
    @XmlElement(name = "NumberDays")
    protected String numberDays;
    @XmlElement(name = "NumberStages")
    protected String numberStages;
    @XmlElement(name = "NumberMonths")
    protected String numberMonths;
    @XmlElement(name = "LineNumber")
    protected String lineNumber;

    public void setCurrencyCode(String value) {
        this.currencyCode = value;
    }

    public void setMode(String value) {
        this.mode = value;
    }

    public void setBasis(String value) {
        this.basis = value;
    }

    public void setRate2(String value) {
        this.rate2 = value;
    }

    public void setUnit(String value) {
        this.unit = value;
    }

    public void setPaymentSum(String value) {
        this.paymentSum = value;
    }

    public void setPaymentCurrencyCode(String value) {
        this.paymentCurrencyCode = value;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public void setRateUseDate(XMLGregorianCalendar value) {
        this.rateUseDate = value;
    }

    public void setNumberDays(String value) {
        this.numberDays = value;
    }

    public void setNumberStages(String value) {
        this.numberStages = value;
    }

    public void setNumberMonths(String value) {
        this.numberMonths = value;
    }

    public void setLineNumber(String value) {
        this.lineNumber = value;
    }
}
