/*
 * Request body asking to remove a document from an archive: RequestInfo, which is required, comes
 * first, then at most one open element.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDocumentRemovalRequest", propOrder = {"requestInfo", "any"})
public class ArchiveDocumentRemovalRequest {

    @XmlElement(name = "RequestInfo", required = true)
    protected ArchiveDocumentRemovalRequestInfo requestInfo;
    
    // Lax any: recognised elements bind to their classes, unknown ones stay DOM Elements; null
    // writes nothing.
    @XmlAnyElement(lax = true)
    protected Object any;

    public ArchiveDocumentRemovalRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(ArchiveDocumentRemovalRequestInfo value) {
        this.requestInfo = value;
    }

    public Object getAny() {
        return any;
    }

    public void setAny(Object value) {
        this.any = value;
    }
}
