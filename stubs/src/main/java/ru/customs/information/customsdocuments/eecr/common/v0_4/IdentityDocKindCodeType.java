package ru.customs.information.customsdocuments.eecr.common.v0_4;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC M Complex/SimpleDataObjects v0.4.14; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentityDocKindCodeType", propOrder = {
    "value"
})
public class IdentityDocKindCodeType {

    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }
}
