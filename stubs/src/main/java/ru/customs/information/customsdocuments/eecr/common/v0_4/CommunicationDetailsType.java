/*
 * Unlike the xjc-generated class, this stub has no setters for the channel code and name, which
 * JAXB fills by field access.
 */
package ru.customs.information.customsdocuments.eecr.common.v0_4;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC M Complex/SimpleDataObjects v0.4.14; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationDetailsType", propOrder = {
    "communicationChannelCode",
    "communicationChannelId",
    "communicationChannelName"
})
public class CommunicationDetailsType {

    @XmlElement(name = "CommunicationChannelCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String communicationChannelCode;
    @XmlElement(name = "CommunicationChannelId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected List<String> communicationChannelId;
    @XmlElement(name = "CommunicationChannelName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String communicationChannelName;

    public String getCommunicationChannelCode() {
        return communicationChannelCode;
    }

    public List<String> getCommunicationChannelId() {
        if (communicationChannelId == null) {
            communicationChannelId = new ArrayList<String>();
        }
        return this.communicationChannelId;
    }

    public String getCommunicationChannelName() {
        return communicationChannelName;
    }
}
