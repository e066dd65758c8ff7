/*
 * Stand-in for the JAXB package-info generated from the customs schema
 * EEC R.036 GoodsDeclaration v1.2.0; only the members the program calls.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:EEC:R:036:GoodsDeclaration:v1.2.0", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_2_0;
