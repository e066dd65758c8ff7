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
@XmlType(name = "DTDelayPayments", propOrder = {
    "paymentModeCode",
    "delayDate"
})
public class DTDelayPayments {

    @XmlElement(name = "PaymentModeCode")
    protected String paymentModeCode;
    @XmlElement(name = "DelayDate")
    protected XMLGregorianCalendar delayDate;

    public void setPaymentModeCode(String value) {
        this.paymentModeCode = value;
    }

    public void setDelayDate(XMLGregorianCalendar value) {
        this.delayDate = value;
    }
}
