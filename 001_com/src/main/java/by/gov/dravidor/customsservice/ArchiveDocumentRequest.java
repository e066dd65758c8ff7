/*
 * Request body fetching one archived document: RequestInfo, which is required, comes first, then
 * at most one open element.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDocumentRequest", propOrder = {"requestInfo", "any"})
public class ArchiveDocumentRequest {

    @XmlElement(name = "RequestInfo", required = true)
    protected ArchiveDocumentRequestInfo requestInfo;
    
    // Lax any: a known element name binds to its class, otherwise a DOM Element is kept.
    @XmlAnyElement(lax = true)
    protected Object any;

    public ArchiveDocumentRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(ArchiveDocumentRequestInfo value) {
        this.requestInfo = value;
    }

    public Object getAny() {
        return any;
    }

    public void setAny(Object value) {
        this.any = value;
    }
}
