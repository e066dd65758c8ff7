/*
 * Reads a SOAP 1.2 message from a stream, keeps its header and body, and unmarshals the
 * CustomsHeader element of the service namespace with JAXB. The message type in that header drives
 * the is* checks, and getMessageBody turns a body element into the caller's document class. parse
 * must run first: before it, the type is an empty string and the body is null. On a fresh parser,
 * a message without a CustomsHeader element also leaves the type empty.
 */
package com.torvaren.customs.activity.imports.soap;

import by.gov.dravidor.customsservice.CustomsHeader;
import by.gov.dravidor.customsservice.MessageInfo;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Парсер сообщений пришедших от таможенного сервиса.
 */
public class CustomsMessageParser {

    private final static Logger LOG = Logger.getLogger(CustomsMessageParser.class);

    private SOAPHeader soapHeader;
    private SOAPBody soapBody;
    private CustomsHeader customsHeader;

    public String getMessageType() {
        // The empty default, rather than null, makes every is* check return false when the header
        // or its MessageInfo is absent.
        String messageType = "";

        if (customsHeader != null) {
            MessageInfo messageInfo = customsHeader.getMessageInfo();
            if (messageInfo != null) {
                messageType = messageInfo.getMessageType();
            }
        }

        return messageType;
    }


    /**
     * Десереализация тела сообщения.
     * Возвращает первый элемент в теле, преобразованный в Java-объект. В качестве класс парсинга
     * передается класс самого документа - например DocumentPermissionNotice
     */
    public <T> T getMessageBody(Class<T> clazz) {
        if (soapBody == null) {
            return null;
        }

        // Non-element nodes such as whitespace text are skipped. If an element fails to unmarshal,
        // the error is logged and the next element is tried, so the result is the first element
        // that fits clazz, or null if none does.
        for (Node node : XmlUtil.asList(soapBody.getChildNodes())) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                try {
                    JAXBContext context = JAXBContext.newInstance(clazz);
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    return unmarshaller.unmarshal(node, clazz).getValue();
                } catch (JAXBException e) {
                    LOG.error("Can't deserialize message body", e);
                }
            }
        }

        return null;
    }

    /**
     * @param stream поток, с которого происходит чтение сообщения.
     * @return true, если сообщение успешно разобрано.
     */
    public boolean parse(InputStream stream) {
        try {
            MessageFactory messageFactory = MessageFactory.newInstance("SOAP 1.2 Protocol");
            SOAPMessage soapMessage = messageFactory.createMessage(new MimeHeaders(), stream);

            soapHeader = soapMessage.getSOAPHeader();
            soapBody = soapMessage.getSOAPBody();

        } catch (IOException e) {
            LOG.error("Can't parse SOAP Message", e);
            return false;
        } catch (SOAPException e) {
            return false;
        }

        // The header is decoded only after both parts are read. A message without a CustomsHeader
        // element still counts as parsed.
        try {
            deserializeCustomsHeader();
            return true;
        } catch (JAXBException e) {
            LOG.error("Can't deserialize CustomsHeader", e);
            return false;
        }
    }

    private void deserializeCustomsHeader() throws JAXBException {
        // item(0) takes the first matching element and yields null when there is none.
        Node customsHeaderElement = soapHeader.getElementsByTagNameNS("http://dravidor.gov.by/CustomsService", "CustomsHeader").item(0);
        if (customsHeaderElement != null) {
            JAXBContext jc = JAXBContext.newInstance(CustomsHeader.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            customsHeader = unmarshaller.unmarshal(customsHeaderElement, CustomsHeader.class).getValue();
        }
    }

    public boolean isAcceptanceNotice() {
        return "CSTM.0002".equals(getMessageType());
    }

    public boolean isRegistrationNotice() {
        return "CSTM.0006".equals(getMessageType());
    }

    public boolean isPermissionNotice() {
        return "CSTM.0007".equals(getMessageType());
    }
}
