/*
 * Only getters exist. Generated code would pair each of these single-valued fields with a setter,
 * for example setVehicleId or setCAValueAmount, but this stub has none. An instance here gets its
 * values only from JAXB unmarshalling, which writes them directly under FIELD access. A freshly
 * constructed object keeps every field null.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.customs.information.customsdocuments.eecr.common._0_4_10.TransportMeansRegIdType;
import ru.customs.information.customsdocuments.eecr.common._0_4_10.UnifiedCodeType;
import ru.customs.information.customsdocuments.eecr.common._0_4_10.UnifiedPhysicalMeasureType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDTransportMeansItemDetailsType", propOrder = {
    "unifiedTransportModeCode",
    "trailerIndicator",
    "transportMeansRegId",
    "vehicleId",
    "vehicleChassisId",
    "vehicleBodyId",
    "vehicleModelDetails",
    "manufactureDate",
    "engineVolumeMeasure",
    "caValueAmount",
    "transportModeName",
    "unifiedLengthMeasure",
    "transportMeansGrossMassMeasure"
})
public class PDTransportMeansItemDetailsType {

    @XmlElement(name = "UnifiedTransportModeCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected UnifiedCodeType unifiedTransportModeCode;
    @XmlElement(name = "TrailerIndicator", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected Boolean trailerIndicator;
    @XmlElement(name = "TransportMeansRegId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected TransportMeansRegIdType transportMeansRegId;
    @XmlElement(name = "VehicleId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String vehicleId;
    @XmlElement(name = "VehicleChassisId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String vehicleChassisId;
    @XmlElement(name = "VehicleBodyId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String vehicleBodyId;
    @XmlElement(name = "VehicleModelDetails")
    protected VehicleModelDetailsType vehicleModelDetails;
    @XmlElement(name = "ManufactureDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected XMLGregorianCalendar manufactureDate;
    @XmlElement(name = "EngineVolumeMeasure", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected UnifiedPhysicalMeasureType engineVolumeMeasure;
    @XmlElement(name = "CAValueAmount", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected PaymentAmountWithCurrencyType caValueAmount;
    @XmlElement(name = "TransportModeName", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected String transportModeName;
    @XmlElement(name = "UnifiedLengthMeasure", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected UnifiedPhysicalMeasureType unifiedLengthMeasure;
    @XmlElement(name = "TransportMeansGrossMassMeasure", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected UnifiedPhysicalMeasureType transportMeansGrossMassMeasure;

    public UnifiedCodeType getUnifiedTransportModeCode() {
        return unifiedTransportModeCode;
    }

    public Boolean isTrailerIndicator() {
        return trailerIndicator;
    }

    public TransportMeansRegIdType getTransportMeansRegId() {
        return transportMeansRegId;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getVehicleChassisId() {
        return vehicleChassisId;
    }

    public String getVehicleBodyId() {
        return vehicleBodyId;
    }

    public VehicleModelDetailsType getVehicleModelDetails() {
        return vehicleModelDetails;
    }

    public XMLGregorianCalendar getManufactureDate() {
        return manufactureDate;
    }

    public UnifiedPhysicalMeasureType getEngineVolumeMeasure() {
        return engineVolumeMeasure;
    }

    public PaymentAmountWithCurrencyType getCAValueAmount() {
        return caValueAmount;
    }

    public String getTransportModeName() {
        return transportModeName;
    }

    public UnifiedPhysicalMeasureType getUnifiedLengthMeasure() {
        return unifiedLengthMeasure;
    }

    public UnifiedPhysicalMeasureType getTransportMeansGrossMassMeasure() {
        return transportMeansGrossMassMeasure;
    }
}
