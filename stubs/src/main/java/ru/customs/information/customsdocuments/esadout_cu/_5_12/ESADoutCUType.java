package ru.customs.information.customsdocuments.esadout_cu._5_12;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * customs.ru ESADout_CU 5.12.0; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ESADout_CUType", propOrder = {
    "any"
})
public class ESADoutCUType {

    // The program reads nothing of the document. Its content is kept as DOM elements and
    // attributes, so that unmarshalling and marshalling again does not drop it.
    @XmlAnyElement
    protected List<Element> any;
    @XmlAnyAttribute
    protected Map<QName, String> otherAttributes = new HashMap<QName, String>();
}
