/*
 * Stand-in for the JAXB package-info generated from the customs schema
 * EEC R.047 PassengerDeclaration v1.0.0; only the members the program calls.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:EEC:R:047:PassengerDeclaration:v1.0.0", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package ru.customs.information.customsdocuments.eecr.passengerdeclaration._1_0_0;
