/*
 * Stand-in for the JAXB package-info generated from the customs schema
 * EEC R.043 ExpressCargoDeclaration v2.1.0; only the members the program calls.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:EEC:R:043:ExpressCargoDeclaration:v2.1.0", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package ru.customs.information.customsdocuments.eccr.expresscargodeclaration._2_1_0;
