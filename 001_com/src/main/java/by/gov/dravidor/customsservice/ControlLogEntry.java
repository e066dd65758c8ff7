/*
 * One control log finding, bound to six child elements in the fixed propOrder sequence: Type,
 * Section, Field, Code, SubCode, Text.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ControlLogEntry", propOrder = {
    "type",
    "section",
    "field",
    "code",
    "subCode",
    "text"
})
public class ControlLogEntry {

    // Primitive int, so unlike the String fields it can never be absent: an unset entry is written
    // with Type 0.
    @XmlElement(name = "Type")
    protected int type;
    
    // Section, Field, Code, SubCode and Text are all marked required in the schema, but the
    // setters take any value including null, and JAXB simply omits a null element on output.
    @XmlElement(name = "Section", required = true)
    protected String section;
    
    @XmlElement(name = "Field", required = true)
    protected String field;
    
    @XmlElement(name = "Code", required = true)
    protected String code;
    
    @XmlElement(name = "SubCode", required = true)
    protected String subCode;
    
    @XmlElement(name = "Text", required = true)
    protected String text;

    public int getType() {
        return type;
    }

    public void setType(int value) {
        this.type = value;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String value) {
        this.section = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String value) {
        this.field = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String value) {
        this.subCode = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }
}
