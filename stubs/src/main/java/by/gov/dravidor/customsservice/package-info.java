/*
 * Stand-in for the package annotation that JAXB generates with the classes of the customs service
 * schema (http://dravidor.gov.by/CustomsService): its elements are qualified by that namespace.
 */
@XmlSchema(namespace = "http://dravidor.gov.by/CustomsService", elementFormDefault = XmlNsForm.QUALIFIED)
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
