/*
 * Identifies the document to remove by the ArchiveID and DocumentID pair, written in that order,
 * plus an optional Id attribute.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDocumentRemovalRequestInfo", propOrder = {
    "archiveID",
    "documentID"
})
public class ArchiveDocumentRemovalRequestInfo {

    @XmlElement(name = "ArchiveID", required = true)
    protected String archiveID;
    
    // Both identifiers are marked required in the schema, but neither setter checks for null.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    
    // Attribute outside propOrder; left off the element when null.
    @XmlAttribute(name = "Id")
    protected String id;

    public String getArchiveID() {
        return archiveID;
    }

    public void setArchiveID(String value) {
        this.archiveID = value;
    }

    public String getDocumentID() {
        return documentID;
    }

    public void setDocumentID(String value) {
        this.documentID = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
