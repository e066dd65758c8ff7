/*
 * Stand-in for the JAXB package-info generated from the customs schema
 * EEC CA Complex/SimpleDataObjects v1.5.2; only the members the program calls.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:EEC:M:CA:ComplexDataObjects:v1.5.2", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package ru.customs.information.customsdocuments.eecr.common._1_5_2;
