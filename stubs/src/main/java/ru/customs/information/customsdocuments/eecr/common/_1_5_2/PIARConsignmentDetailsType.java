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

import ru.customs.information.customsdocuments.eecr.common._0_4_11.DocDetailsV4Type;
import ru.customs.information.customsdocuments.eecr.common._0_4_11.UnifiedPhysicalMeasureType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.2; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PIARConsignmentDetailsType", propOrder = {
    "transportDocumentDetails",
    "cargoQuantity",
    "internationalMailCode",
    "unifiedGrossMassMeasure",
    "piConsignorDetails",
    "piConsigneeDetails",
    "piarLoadingLocationDetails",
    "piarUnloadingLocationDetails",
    "piContainerDetails",
    "piarConsignmentItemDetails"
})
public class PIARConsignmentDetailsType {

    @XmlElement(name = "TransportDocumentDetails")
    protected DocDetailsV4Type transportDocumentDetails;
    @XmlElement(name = "CargoQuantity", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected BigInteger cargoQuantity;
    @XmlElement(name = "InternationalMailCode", namespace = "urn:EEC:M:CA:SimpleDataObjects:v1.5.2")
    protected String internationalMailCode;
    @XmlElement(name = "UnifiedGrossMassMeasure", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.11")
    protected UnifiedPhysicalMeasureType unifiedGrossMassMeasure;
    @XmlElement(name = "PIConsignorDetails")
    protected CASubjectDetailsV2Type piConsignorDetails;
    @XmlElement(name = "PIConsigneeDetails")
    protected CASubjectDetailsV2Type piConsigneeDetails;
    @XmlElement(name = "PIARLoadingLocationDetails")
    protected PICargoLocationDetailsType piarLoadingLocationDetails;
    @XmlElement(name = "PIARUnloadingLocationDetails")
    protected PICargoLocationDetailsType piarUnloadingLocationDetails;
    @XmlElement(name = "PIContainerDetails")
    protected List<PIContainerDetailsType> piContainerDetails;
    @XmlElement(name = "PIARConsignmentItemDetails")
    protected List<PIARConsignmentItemDetailsType> piarConsignmentItemDetails;

    public DocDetailsV4Type getTransportDocumentDetails() {
        return transportDocumentDetails;
    }

    public BigInteger getCargoQuantity() {
        return cargoQuantity;
    }

    public String getInternationalMailCode() {
        return internationalMailCode;
    }

    public UnifiedPhysicalMeasureType getUnifiedGrossMassMeasure() {
        return unifiedGrossMassMeasure;
    }

    public CASubjectDetailsV2Type getPIConsignorDetails() {
        return piConsignorDetails;
    }

    public CASubjectDetailsV2Type getPIConsigneeDetails() {
        return piConsigneeDetails;
    }

    public PICargoLocationDetailsType getPIARLoadingLocationDetails() {
        return piarLoadingLocationDetails;
    }

    public PICargoLocationDetailsType getPIARUnloadingLocationDetails() {
        return piarUnloadingLocationDetails;
    }

    public List<PIContainerDetailsType> getPIContainerDetails() {
        if (piContainerDetails == null) {
            piContainerDetails = new ArrayList<PIContainerDetailsType>();
        }
        return this.piContainerDetails;
    }

    public List<PIARConsignmentItemDetailsType> getPIARConsignmentItemDetails() {
        if (piarConsignmentItemDetails == null) {
            piarConsignmentItemDetails = new ArrayList<PIARConsignmentItemDetailsType>();
        }
        return this.piarConsignmentItemDetails;
    }
}
