package ru.customs.information.customsdocuments.eecr.common._0_4_10;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC M Complex/SimpleDataObjects v0.4.10; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnifiedPhysicalMeasureType", propOrder = {
    "value"
})
public class UnifiedPhysicalMeasureType {

    @XmlValue
    protected BigDecimal value;
    @XmlAttribute(name = "measurementUnitCode")
    protected String measurementUnitCode;

    public BigDecimal getValue() {
        return value;
    }

    public String getMeasurementUnitCode() {
        return measurementUnitCode;
    }
}
