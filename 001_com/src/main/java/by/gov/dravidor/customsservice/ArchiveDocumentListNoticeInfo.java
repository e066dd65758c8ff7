/*
 * Holds the listing payload: archive identifier, creation timestamp, a count and the list of
 * document entries, plus an Id attribute on the element itself.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDocumentListNoticeInfo", propOrder = {
    "archiveID",
    "dateCreated",
    "documentCount",
    "documents"
})
public class ArchiveDocumentListNoticeInfo {

    @XmlElement(name = "ArchiveID", required = true)
    protected String archiveID;
    
    // XmlSchemaType dateTime makes JAXB write this calendar in xs:dateTime lexical form.
    @XmlElement(name = "DateCreated", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateCreated;
    
    // Being a primitive int, this defaults to 0 and is always written. Nothing here keeps it equal
    // to the number of entries in documents, so callers must set both, e.g. 3 entries needs
    // setDocumentCount(3).
    @XmlElement(name = "DocumentCount")
    protected int documentCount;
    
    @XmlElement(name = "Documents")
    protected ArrayOfDocumentListEntry documents;
    
    // An attribute rather than a child element, so it is absent from propOrder; it stays null and
    // is omitted unless set.
    @XmlAttribute(name = "Id")
    protected String id;

    public String getArchiveID() {
        return archiveID;
    }

    public void setArchiveID(String value) {
        this.archiveID = value;
    }

    public XMLGregorianCalendar getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(XMLGregorianCalendar value) {
        this.dateCreated = value;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(int value) {
        this.documentCount = value;
    }

    public ArrayOfDocumentListEntry getDocuments() {
        return documents;
    }

    public void setDocuments(ArrayOfDocumentListEntry value) {
        this.documents = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
