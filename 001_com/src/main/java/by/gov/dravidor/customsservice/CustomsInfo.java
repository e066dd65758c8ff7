/*
 * Wraps an optional customs code string.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomsInfo", propOrder = {"customsCode"})
public class CustomsInfo {

    // Not marked required, so a null code is allowed and simply omitted.
    @XmlElement(name = "CustomsCode")
    protected String customsCode;

    public String getCustomsCode() {
        return customsCode;
    }

    public void setCustomsCode(String value) {
        this.customsCode = value;
    }
}
