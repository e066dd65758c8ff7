/*
 * Groups the goods, transport means and money sections of a shipment; unlike XJC output, this stub
 * has no setters.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDGoodsShipmentDetailsType", propOrder = {
    "pdGoodsDetails",
    "pdTransportMeansDetails",
    "pdMoneyDetails"
})
public class PDGoodsShipmentDetailsType {

    @XmlElement(name = "PDGoodsDetails")
    protected PDGoodsDetailsType pdGoodsDetails;
    @XmlElement(name = "PDTransportMeansDetails")
    protected PDTransportMeansDetailsType pdTransportMeansDetails;
    @XmlElement(name = "PDMoneyDetails")
    protected PDMoneyDetailsType pdMoneyDetails;

    public PDGoodsDetailsType getPDGoodsDetails() {
        return pdGoodsDetails;
    }

    public PDTransportMeansDetailsType getPDTransportMeansDetails() {
        return pdTransportMeansDetails;
    }

    public PDMoneyDetailsType getPDMoneyDetails() {
        return pdMoneyDetails;
    }
}
