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
@XmlType(name = "DTContainerNumber", propOrder = {
    "containerIdentificaror"
})
public class DTContainerNumber {

    @XmlElement(name = "ContainerIdentificaror")
    protected String containerIdentificaror;

    public void setContainerIdentificaror(String value) {
        this.containerIdentificaror = value;
    }
}
