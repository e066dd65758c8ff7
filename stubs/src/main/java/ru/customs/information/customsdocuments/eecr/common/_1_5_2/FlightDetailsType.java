/*
 * This stub has no setters for the airline, flight or event date, unlike generated code. Only
 * unmarshalling fills them.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.2; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FlightDetailsType", propOrder = {
    "airlineId",
    "flightId",
    "eventDate"
})
public class FlightDetailsType {

    @XmlElement(name = "AirlineId", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected String airlineId;
    @XmlElement(name = "FlightId", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected String flightId;
    @XmlElement(name = "EventDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.11")
    protected XMLGregorianCalendar eventDate;

    public String getAirlineId() {
        return airlineId;
    }

    public String getFlightId() {
        return flightId;
    }

    public XMLGregorianCalendar getEventDate() {
        return eventDate;
    }
}
