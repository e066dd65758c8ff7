/*
 * Request details naming the archive to list by ArchiveID, with an optional Id attribute on the
 * element.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDocumentListRequestInfo", propOrder = {"archiveID"})
public class ArchiveDocumentListRequestInfo {

    @XmlElement(name = "ArchiveID", required = true)
    protected String archiveID;
    
    // Written as an attribute, so it is outside propOrder; when null the attribute is left out.
    @XmlAttribute(name = "Id")
    protected String id;

    public String getArchiveID() {
        return archiveID;
    }

    public void setArchiveID(String value) {
        this.archiveID = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
