/*
 * Holds the top-level parts of an air preliminary information document as JAXB fills them. The
 * class has getters but no setters, so its values can only come from unmarshalling. The
 * consignment list is created empty on its first read and is returned live.
 */
package ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_1_0;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.customs.information.customsdocuments.eecr.common._1_5_2.CASubjectDetailsV2Type;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIARBorderTransportDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIARConsignmentDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIAREntryCheckPointDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIDeclarantDetailsType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC R.040 AirPreliminaryInformation v1.1.0; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AirPreliminaryInformationType", propOrder = {
    "eDocDateTime",
    "eDocIndicatorCode",
    "arrivalDateTime",
    "piarEntryCheckPointDetails",
    "piDeclarantDetails",
    "piarBorderTransportDetails",
    "piarConsignmentDetails",
    "piCarrierDetails"
})
public class AirPreliminaryInformationType {

    @XmlElement(name = "EDocDateTime", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.11")
    protected XMLGregorianCalendar eDocDateTime;
    @XmlElement(name = "EDocIndicatorCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected String eDocIndicatorCode;
    @XmlElement(name = "ArrivalDateTime", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected String arrivalDateTime;
    @XmlElement(name = "PIAREntryCheckPointDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.2")
    protected PIAREntryCheckPointDetailsType piarEntryCheckPointDetails;
    @XmlElement(name = "PIDeclarantDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.2")
    protected PIDeclarantDetailsType piDeclarantDetails;
    @XmlElement(name = "PIARBorderTransportDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.2")
    protected PIARBorderTransportDetailsType piarBorderTransportDetails;
    @XmlElement(name = "PIARConsignmentDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.2")
    protected List<PIARConsignmentDetailsType> piarConsignmentDetails;
    @XmlElement(name = "PICarrierDetails", namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.2")
    protected CASubjectDetailsV2Type piCarrierDetails;

    public XMLGregorianCalendar getEDocDateTime() {
        return eDocDateTime;
    }

    public String getEDocIndicatorCode() {
        return eDocIndicatorCode;
    }

    public String getArrivalDateTime() {
        return arrivalDateTime;
    }

    public PIAREntryCheckPointDetailsType getPIAREntryCheckPointDetails() {
        return piarEntryCheckPointDetails;
    }

    public PIDeclarantDetailsType getPIDeclarantDetails() {
        return piDeclarantDetails;
    }

    public PIARBorderTransportDetailsType getPIARBorderTransportDetails() {
        return piarBorderTransportDetails;
    }

    public List<PIARConsignmentDetailsType> getPIARConsignmentDetails() {
        if (piarConsignmentDetails == null) {
            piarConsignmentDetails = new ArrayList<PIARConsignmentDetailsType>();
        }
        return this.piarConsignmentDetails;
    }

    public CASubjectDetailsV2Type getPICarrierDetails() {
        return piCarrierDetails;
    }
}
