/*
 * Notice payload holding just the Document for a commodity operation, plus an optional Id
 * attribute.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommodityOperationNoticeInfo", propOrder = {"document"})
public class CommodityOperationNoticeInfo {

    @XmlElement(name = "Document", required = true)
    protected Document document;
    
    // Attribute outside propOrder; omitted when null.
    @XmlAttribute(name = "Id")
    protected String id;

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document value) {
        this.document = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
