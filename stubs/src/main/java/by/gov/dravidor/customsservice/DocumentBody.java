package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/*
 * Stand-in for the JAXB class generated from the customs service schema
 * (http://dravidor.gov.by/CustomsService); only the members the program calls.
 */
/**
 * <p>Java class for DocumentBody type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentBody", propOrder = {
    "any"
})
public class DocumentBody {

    // The body holds the customs document itself, a root of another namespace. It is kept as a
    // DOM element, which the notice handlers read as a Node.
    @XmlAnyElement
    protected Element any;

    /**
     * Gets the value of the any property.
     * 
     * @return
     *     possible object is
     *     {@link Element }
     *     
     */
    public Element getAny() {
        return any;
    }

}
