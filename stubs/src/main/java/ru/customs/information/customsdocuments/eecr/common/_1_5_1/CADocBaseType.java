/*
 * Maps the common document fields DocId, DocCreationDate and DocKindCode as read-only values;
 * unlike an XJC-generated class, this stub has no setters.
 */
package ru.customs.information.customsdocuments.eecr.common._1_5_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.customs.information.customsdocuments.eecr.common._0_4_10.UnifiedCodeType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.1; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CADocBaseType", propOrder = {
    "docId",
    "docCreationDate",
    "docKindCode"
})
public class CADocBaseType {

    @XmlElement(name = "DocId", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String docId;
    @XmlElement(name = "DocCreationDate", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected XMLGregorianCalendar docCreationDate;
    @XmlElement(name = "DocKindCode", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected UnifiedCodeType docKindCode;

    public String getDocId() {
        return docId;
    }

    public XMLGregorianCalendar getDocCreationDate() {
        return docCreationDate;
    }

    public UnifiedCodeType getDocKindCode() {
        return docKindCode;
    }
}
