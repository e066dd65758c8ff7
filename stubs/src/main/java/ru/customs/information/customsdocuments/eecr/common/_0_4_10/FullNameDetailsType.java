/*
 * Unlike the xjc-generated class, no setters: unmarshalling fills the fields directly; a missing
 * name part stays null.
 */
package ru.customs.information.customsdocuments.eecr.common._0_4_10;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Stand-in for the JAXB class generated from the customs schema
 * EEC M Complex/SimpleDataObjects v0.4.10; only the members the program calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullNameDetailsType", propOrder = {
    "firstName",
    "middleName",
    "lastName"
})
public class FullNameDetailsType {

    @XmlElement(name = "FirstName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String firstName;
    @XmlElement(name = "MiddleName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String middleName;
    @XmlElement(name = "LastName", namespace = "urn:EEC:M:SimpleDataObjects:v0.4.10")
    protected String lastName;

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }
}
