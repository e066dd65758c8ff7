/*
 * Setters only, unlike xjc output, which adds a getter for each field, so values set here cannot
 * be read back.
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
@XmlType(name = "TDDATransportMeans", propOrder = {
    "vin",
    "transportIdentifier",
    "transportMeansCountryCode",
    "transportMeansCode"
})
public class TDDATransportMeans {

    @XmlElement(name = "VIN")
    protected String vin;
    @XmlElement(name = "TransportIdentifier")
    protected String transportIdentifier;
    @XmlElement(name = "TransportMeansCountryCode")
    protected String transportMeansCountryCode;
    @XmlElement(name = "TransportMeansCode")
    protected String transportMeansCode;

    public void setVIN(String value) {
        this.vin = value;
    }

    public void setTransportIdentifier(String value) {
        this.transportIdentifier = value;
    }

    public void setTransportMeansCountryCode(String value) {
        this.transportMeansCountryCode = value;
    }

    public void setTransportMeansCode(String value) {
        this.transportMeansCode = value;
    }
}
