package ru.customs.information.customsdocuments.eecr.common.v0_4;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC M Complex/SimpleDataObjects v0.4.14; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocDetailsV4Type", propOrder = {
    "docId",
    "docCreationDate"
})
public class DocDetailsV4Type {

    @XmlElement(name = "DocId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String docId;
    @XmlElement(name = "DocCreationDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected XMLGregorianCalendar docCreationDate;

    public String getDocId() {
        return docId;
    }

    public XMLGregorianCalendar getDocCreationDate() {
        return docCreationDate;
    }
}
