/*
 * Notice body carrying a commodity operation document: NoticeInfo, which is required, comes first,
 * then at most one open element.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommodityOperationNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class CommodityOperationNotice {

    @XmlElement(name = "NoticeInfo", required = true)
    protected CommodityOperationNoticeInfo noticeInfo;
    
    // Lax any: known element names become their bound classes, others DOM Elements.
    @XmlAnyElement(lax = true)
    protected Object any;

    public CommodityOperationNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    public void setNoticeInfo(CommodityOperationNoticeInfo value) {
        this.noticeInfo = value;
    }

    public Object getAny() {
        return any;
    }

    public void setAny(Object value) {
        this.any = value;
    }
}
