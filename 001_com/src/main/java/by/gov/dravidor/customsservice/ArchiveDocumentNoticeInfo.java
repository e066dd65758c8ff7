/*
 * Notice payload pairing an ArchiveID with the full Document it refers to, marshalled in that
 * order, with an optional Id attribute.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDocumentNoticeInfo", propOrder = {
    "archiveID",
    "document"
})
public class ArchiveDocumentNoticeInfo {

    @XmlElement(name = "ArchiveID", required = true)
    protected String archiveID;
    
    // required only marks the element as mandatory in the schema; the setter accepts null.
    @XmlElement(name = "Document", required = true)
    protected Document document;
    
    // Attribute, not element, so not listed in propOrder; omitted while null.
    @XmlAttribute(name = "Id")
    protected String id;

    public String getArchiveID() {
        return archiveID;
    }

    public void setArchiveID(String value) {
        this.archiveID = value;
    }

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
