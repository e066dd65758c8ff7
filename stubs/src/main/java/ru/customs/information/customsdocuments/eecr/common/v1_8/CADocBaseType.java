/*
 * Document id plus creation and validity dates, which JAXB fills through the fields; unlike the
 * JAXB-generated schema classes, it has getters only and no setters.
 */
package ru.customs.information.customsdocuments.eecr.common.v1_8;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.8.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CADocBaseType", propOrder = {
    "docId",
    "docCreationDate",
    "docValidityDate"
})
public class CADocBaseType {

    @XmlElement(name = "DocId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected String docId;
    @XmlElement(name = "DocCreationDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected XMLGregorianCalendar docCreationDate;
    @XmlElement(name = "DocValidityDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.14")
    protected XMLGregorianCalendar docValidityDate;

    public String getDocId() {
        return docId;
    }

    public XMLGregorianCalendar getDocCreationDate() {
        return docCreationDate;
    }

    public XMLGregorianCalendar getDocValidityDate() {
        return docValidityDate;
    }
}
