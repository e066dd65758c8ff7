/*
 * Stand-in for the JAXB package-info generated from the customs schema
 * customs.ru ESADout_CU 5.12.0; only the members the program calls.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:customs.ru:Information:CustomsDocuments:ESADout_CU:5.12.0", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package ru.customs.information.customsdocuments.esadout_cu._5_12;
