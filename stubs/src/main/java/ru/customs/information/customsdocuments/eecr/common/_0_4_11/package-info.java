/*
 * Stand-in for the JAXB package-info generated from the customs schema
 * EEC M Complex/SimpleDataObjects v0.4.11; only the members the program calls.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:EEC:M:ComplexDataObjects:v0.4.11", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package ru.customs.information.customsdocuments.eecr.common._0_4_11;
