/*
 * Stand-in for the JAXB package-info generated from the customs schema
 * EEC R.040 AirPreliminaryInformation v1.1.0; only the members the program calls.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:EEC:R:040:AirPreliminaryInformation:v1.1.0", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_1_0;
