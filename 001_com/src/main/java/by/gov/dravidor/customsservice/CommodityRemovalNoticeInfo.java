/*
 * Notice payload holding the Document for a commodity removal, with an optional Id attribute.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommodityRemovalNoticeInfo", propOrder = {"document"})
public class CommodityRemovalNoticeInfo {

    // Required only in the schema; the setter accepts null.
    @XmlElement(name = "Document", required = true)
    protected Document document;
    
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
