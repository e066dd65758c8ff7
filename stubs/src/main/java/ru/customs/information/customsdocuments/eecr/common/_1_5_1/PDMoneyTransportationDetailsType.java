/*
 * Generated code would offer setUnifiedTransportModeCode and setDescriptionText, but this stub has
 * neither. These fields change only through JAXB unmarshalling.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._0_4_10.UnifiedCodeType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDMoneyTransportationDetailsType", propOrder = {
    "unifiedTransportModeCode",
    "descriptionText",
    "itineraryPointDetails"
})
public class PDMoneyTransportationDetailsType {

    @XmlElement(name = "UnifiedTransportModeCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected UnifiedCodeType unifiedTransportModeCode;
    @XmlElement(name = "DescriptionText", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String descriptionText;
    @XmlElement(name = "ItineraryPointDetails")
    protected List<RoutePointDetailsType> itineraryPointDetails;

    public UnifiedCodeType getUnifiedTransportModeCode() {
        return unifiedTransportModeCode;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public List<RoutePointDetailsType> getItineraryPointDetails() {
        if (itineraryPointDetails == null) {
            itineraryPointDetails = new ArrayList<RoutePointDetailsType>();
        }
        return this.itineraryPointDetails;
    }
}
