/*
 * This stub has no setPDTransferPurposeCode or setTaxFreeIndicator, which generated code would
 * have. Those fields are set only when JAXB unmarshals into them directly.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDTransportMeansDetailsType", propOrder = {
    "pdTransferPurposeCode",
    "taxFreeIndicator",
    "pdTransportMeansItemDetails",
    "pdSharePartItemDetails"
})
public class PDTransportMeansDetailsType {

    @XmlElement(name = "PDTransferPurposeCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected String pdTransferPurposeCode;
    @XmlElement(name = "TaxFreeIndicator", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.1")
    protected Boolean taxFreeIndicator;
    @XmlElement(name = "PDTransportMeansItemDetails")
    protected List<PDTransportMeansItemDetailsType> pdTransportMeansItemDetails;
    @XmlElement(name = "PDSharePartItemDetails")
    protected List<PDSharePartItemDetailsType> pdSharePartItemDetails;

    public String getPDTransferPurposeCode() {
        return pdTransferPurposeCode;
    }

    public Boolean isTaxFreeIndicator() {
        return taxFreeIndicator;
    }

    public List<PDTransportMeansItemDetailsType> getPDTransportMeansItemDetails() {
        if (pdTransportMeansItemDetails == null) {
            pdTransportMeansItemDetails = new ArrayList<PDTransportMeansItemDetailsType>();
        }
        return this.pdTransportMeansItemDetails;
    }

    public List<PDSharePartItemDetailsType> getPDSharePartItemDetails() {
        if (pdSharePartItemDetails == null) {
            pdSharePartItemDetails = new ArrayList<PDSharePartItemDetailsType>();
        }
        return this.pdSharePartItemDetails;
    }
}
