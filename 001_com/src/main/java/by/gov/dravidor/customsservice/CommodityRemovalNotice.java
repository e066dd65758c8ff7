/*
 * Notice body carrying a commodity removal document: NoticeInfo, which is required, comes first,
 * then at most one open element.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommodityRemovalNotice", propOrder = {
    "noticeInfo",
    "any"
})
public class CommodityRemovalNotice {

    @XmlElement(name = "NoticeInfo", required = true)
    protected CommodityRemovalNoticeInfo noticeInfo;
    
    // Lax any: recognised elements bind to their classes, unknown ones stay DOM Elements.
    @XmlAnyElement(lax = true)
    protected Object any;

    public CommodityRemovalNoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    public void setNoticeInfo(CommodityRemovalNoticeInfo value) {
        this.noticeInfo = value;
    }

    public Object getAny() {
        return any;
    }

    public void setAny(Object value) {
        this.any = value;
    }
}
