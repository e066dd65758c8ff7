/*
 * Unlike the xjc-generated class, this stub declares no setters for its single-valued fields, so
 * JAXB fills them by field access and an instance built in code keeps them null.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_2;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.customs.information.customsdocuments.eecr.common._0_4_11.TransportMeansRegIdType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.2; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PIARBorderTransportDetailsType", propOrder = {
    "containerIndicator",
    "transportMeansRegId",
    "flightDetails",
    "departureDateTime",
    "piItineraryPointDetails",
    "operatorDetails",
    "crewQuantity",
    "passengersQuantity",
    "piarMasterDetails"
})
public class PIARBorderTransportDetailsType {

    @XmlElement(name = "ContainerIndicator", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected Boolean containerIndicator;
    @XmlElement(name = "TransportMeansRegId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.11")
    protected TransportMeansRegIdType transportMeansRegId;
    @XmlElement(name = "FlightDetails")
    protected FlightDetailsType flightDetails;
    @XmlElement(name = "DepartureDateTime", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected String departureDateTime;
    @XmlElement(name = "PIItineraryPointDetails")
    protected List<PIARRoutePointDetailsType> piItineraryPointDetails;
    @XmlElement(name = "OperatorDetails")
    protected OperatorDetailsType operatorDetails;
    @XmlElement(name = "CrewQuantity", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected BigInteger crewQuantity;
    @XmlElement(name = "PassengersQuantity", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected BigInteger passengersQuantity;
    @XmlElement(name = "PIARMasterDetails")
    protected PIPersonOnBoardMainDetailsType piarMasterDetails;

    public Boolean isContainerIndicator() {
        return containerIndicator;
    }

    public TransportMeansRegIdType getTransportMeansRegId() {
        return transportMeansRegId;
    }

    public FlightDetailsType getFlightDetails() {
        return flightDetails;
    }

    public String getDepartureDateTime() {
        return departureDateTime;
    }

    public List<PIARRoutePointDetailsType> getPIItineraryPointDetails() {
        if (piItineraryPointDetails == null) {
            piItineraryPointDetails = new ArrayList<PIARRoutePointDetailsType>();
        }
        return this.piItineraryPointDetails;
    }

    public OperatorDetailsType getOperatorDetails() {
        return operatorDetails;
    }

    public BigInteger getCrewQuantity() {
        return crewQuantity;
    }

    public BigInteger getPassengersQuantity() {
        return passengersQuantity;
    }

    public PIPersonOnBoardMainDetailsType getPIARMasterDetails() {
        return piarMasterDetails;
    }
}
