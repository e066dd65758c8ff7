/*
 * Request body asking for an archive's document list: a required RequestInfo comes first, then at
 * most one open element, in propOrder order.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDocumentListRequest", propOrder = {"requestInfo", "any"})
public class ArchiveDocumentListRequest {

    @XmlElement(name = "RequestInfo", required = true)
    protected ArchiveDocumentListRequestInfo requestInfo;
    
    // Lax: known element names bind to their classes, others stay DOM Elements; null means no
    // extra element is written.
    @XmlAnyElement(lax = true)
    protected Object any;

    public ArchiveDocumentListRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(ArchiveDocumentListRequestInfo value) {
        this.requestInfo = value;
    }

    public Object getAny() {
        return any;
    }

    public void setAny(Object value) {
        this.any = value;
    }
}
