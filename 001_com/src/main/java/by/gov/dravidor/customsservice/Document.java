/*
 * Core document unit shared by the archive and commodity notices: identifier, type, type version
 * and body, all required and always marshalled in that order.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Document", propOrder = {
    "documentID",
    "documentType",
    "documentTypeVersion",
    "documentBody"
})
public class Document {

    // Together with ArchiveID in the request info classes, this value is what archive fetch and
    // removal requests refer to.
    @XmlElement(name = "DocumentID", required = true)
    protected String documentID;
    
    @XmlElement(name = "DocumentType", required = true)
    protected String documentType;
    
    @XmlElement(name = "DocumentTypeVersion", required = true)
    protected String documentTypeVersion;
    
    // The body is a separate bound type, so its content structure is defined there rather than
    // here; setters on this class do no validation.
    @XmlElement(name = "DocumentBody", required = true)
    protected DocumentBody documentBody;

    public String getDocumentID() {
        return documentID;
    }

    public void setDocumentID(String value) {
        this.documentID = value;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String value) {
        this.documentType = value;
    }

    public String getDocumentTypeVersion() {
        return documentTypeVersion;
    }

    public void setDocumentTypeVersion(String value) {
        this.documentTypeVersion = value;
    }

    public DocumentBody getDocumentBody() {
        return documentBody;
    }

    public void setDocumentBody(DocumentBody value) {
        this.documentBody = value;
    }
}
