/*
 * Message header bundling three required blocks, customs, message and participant information,
 * which JAXB writes in that order; each is a separate bound object set through its own setter.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomsHeader", propOrder = {
    "customsInfo",
    "messageInfo",
    "participantInfo"
})
public class CustomsHeader {

    // required marks these elements as mandatory in the schema only; nothing in this class rejects
    // a null block.
    @XmlElement(name = "CustomsInfo", required = true)
    protected CustomsInfo customsInfo;
    
    @XmlElement(name = "MessageInfo", required = true)
    protected MessageInfo messageInfo;
    
    @XmlElement(name = "ParticipantInfo", required = true)
    protected ParticipantInfo participantInfo;

    public CustomsInfo getCustomsInfo() {
        return customsInfo;
    }

    public void setCustomsInfo(CustomsInfo value) {
        this.customsInfo = value;
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(MessageInfo value) {
        this.messageInfo = value;
    }

    public ParticipantInfo getParticipantInfo() {
        return participantInfo;
    }

    public void setParticipantInfo(ParticipantInfo value) {
        this.participantInfo = value;
    }
}
