/*
 * Same shape as the removal request info, ArchiveID then DocumentID plus an Id attribute, but used
 * to fetch one document rather than remove it.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDocumentRequestInfo", propOrder = {
    "archiveID",
    "documentID"
})
public class ArchiveDocumentRequestInfo {

    @XmlElement(name = "ArchiveID", required = true)
    protected String archiveID;
    
    // Marked required in the schema only; setters do not validate, so a null here is simply not
    // written.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    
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
