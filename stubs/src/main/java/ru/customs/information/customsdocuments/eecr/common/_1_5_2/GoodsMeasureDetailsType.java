/*
 * This stub omits both setters that generated code would have. The unit code and measure come only
 * from unmarshalling.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._0_4_11.UnifiedPhysicalMeasureType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.2; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GoodsMeasureDetailsType", propOrder = {
    "measureUnitAbbreviationCode",
    "goodsMeasure"
})
public class GoodsMeasureDetailsType {

    @XmlElement(name = "MeasureUnitAbbreviationCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected String measureUnitAbbreviationCode;
    @XmlElement(name = "GoodsMeasure", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected UnifiedPhysicalMeasureType goodsMeasure;

    public String getMeasureUnitAbbreviationCode() {
        return measureUnitAbbreviationCode;
    }

    public UnifiedPhysicalMeasureType getGoodsMeasure() {
        return goodsMeasure;
    }
}
