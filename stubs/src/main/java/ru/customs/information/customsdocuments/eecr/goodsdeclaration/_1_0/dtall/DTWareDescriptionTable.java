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
@XmlType(name = "DTWareDescriptionTable", propOrder = {
    "description"
})
public class DTWareDescriptionTable {

    @XmlElement(name = "Description")
    protected String description;

    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Tells whether this row carries a description; the builder keeps the description list
     * only when its last row does.
     */
    public boolean isValid() {
        return description != null && description.length() > 0;
    }
}
