/*
 * Six fields for a guarantee, set through setters only. GuaranteeDocumentDate is an
 * XMLGregorianCalendar and the amount and the other values are Strings, written in propOrder
 * sequence.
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
@XmlType(name = "DTGuarantee", propOrder = {
    "paymentWayCode",
    "guaranteeAmount",
    "guaranteeDocumentNumber",
    "guaranteeDocumentDate",
    "guaranteeUNP",
    "bankCode"
})
public class DTGuarantee {

    @XmlElement(name = "PaymentWayCode")
    protected String paymentWayCode;
    @XmlElement(name = "GuaranteeAmount")
    protected String guaranteeAmount;
    @XmlElement(name = "GuaranteeDocumentNumber")
    protected String guaranteeDocumentNumber;
    @XmlElement(name = "GuaranteeDocumentDate")
    protected XMLGregorianCalendar guaranteeDocumentDate;
    @XmlElement(name = "GuaranteeUNP")
    protected String guaranteeUNP;
    @XmlElement(name = "BankCode")
    protected String bankCode;

    public void setPaymentWayCode(String value) {
        this.paymentWayCode = value;
    }

    public void setGuaranteeAmount(String value) {
        this.guaranteeAmount = value;
    }

    public void setGuaranteeDocumentNumber(String value) {
        this.guaranteeDocumentNumber = value;
    }

    public void setGuaranteeDocumentDate(XMLGregorianCalendar value) {
        this.guaranteeDocumentDate = value;
    }

    public void setGuaranteeUNP(String value) {
        this.guaranteeUNP = value;
    }

    public void setBankCode(String value) {
        this.bankCode = value;
    }
}
