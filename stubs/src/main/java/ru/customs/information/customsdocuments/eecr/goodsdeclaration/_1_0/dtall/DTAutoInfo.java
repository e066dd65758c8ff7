/*
 * Vehicle data held in JAXB-bound fields with setters only, so a set value can be read back only
 * by marshalling it to the elements listed in propOrder.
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
@XmlType(name = "DTAutoInfo", propOrder = {
    "model",
    "originalModel",
    "yearbuiltstr1",
    "vin",
    "chassisNumber",
    "bodyNumber"
})
public class DTAutoInfo {

    @XmlElement(name = "Model")
    protected String model;
    @XmlElement(name = "OriginalModel")
    protected String originalModel;
    @XmlElement(name = "YEARBUILTSTR1")
    protected XMLGregorianCalendar yearbuiltstr1;
    @XmlElement(name = "Vin")
    protected String vin;
    @XmlElement(name = "ChassisNumber")
    protected String chassisNumber;
    @XmlElement(name = "BodyNumber")
    protected String bodyNumber;

    public void setModel(String value) {
        this.model = value;
    }

    public void setOriginalModel(String value) {
        this.originalModel = value;
    }

    public void setYEARBUILTSTR1(XMLGregorianCalendar value) {
        this.yearbuiltstr1 = value;
    }

    public void setVin(String value) {
        this.vin = value;
    }

    public void setChassisNumber(String value) {
        this.chassisNumber = value;
    }

    public void setBodyNumber(String value) {
        this.bodyNumber = value;
    }
}
