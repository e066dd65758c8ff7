/*
 * Holds five string elements that the setters store unchanged; JAXB marshals the fields directly
 * and skips any still null.
 */
package ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * of the DT XML report (dtall); only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DTProcessingHeels", propOrder = {
    "code",
    "description",
    "wareQuantity",
    "measureUnitQualifierCode",
    "measureUnitQualifierName"
})
public class DTProcessingHeels {

    @XmlElement(name = "Code")
    protected String code;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "WareQuantity")
    protected String wareQuantity;
    @XmlElement(name = "MeasureUnitQualifierCode")
    protected String measureUnitQualifierCode;
    @XmlElement(name = "MeasureUnitQualifierName")
    protected String measureUnitQualifierName;

    public void setCode(String value) {
        this.code = value;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public void setWareQuantity(String value) {
        this.wareQuantity = value;
    }

    public void setMeasureUnitQualifierCode(String value) {
        this.measureUnitQualifierCode = value;
    }

    public void setMeasureUnitQualifierName(String value) {
        this.measureUnitQualifierName = value;
    }
}
