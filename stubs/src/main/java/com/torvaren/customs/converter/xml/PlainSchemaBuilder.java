/*
 * Stand-in for the work of the customs service's XML formats and XSDs, which the builders that
 * ValidateOnXSD calls (converter.xml.<kind>.<KIND>XMLBuilder…, stand-ins beside this class) write
 * a declaration in and check it against. The formats and XSDs are not rebuilt: a builder writes
 * the instance as a small document (its plain attribute values, then one element per ware with
 * the ware's commodity code, or per document with its number) and checks it with
 * javax.xml.validation against the plain schema /stubs/xsd/declaration.xsd (class path), which
 * asks for at least one ware, each with a commodity code of 10 digits, or one document with a
 * number.
 */
package com.torvaren.customs.converter.xml;

import com.torvaren.customs.util.Util;

import java.util.Collection;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class PlainSchemaBuilder {

	/**
	 * Checks the instance whose wares the attribute wares holds, each with its commodity code at
	 * the path code.
	 *
	 * @return true; an invalid document throws the schema's SAXParseException
	 */
	protected static boolean isValid(Instance instance, String wares, String code) throws Exception {
		return isValid(instance, wares, code, "ware", "code");
	}

	/**
	 * Checks the instance with one element named row for each instance the attribute rows holds,
	 * each holding an element named field with that instance's value at the path path.
	 */
	@SuppressWarnings("unchecked")
	protected static boolean isValid(Instance instance, String rows, String path, String row, String field) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) document.appendChild(document.createElementNS(null, "declaration"));
		for (Attribute a : instance.getType().getAttributes()) {
			Object value = a.isInstance() || a.isComponent() || a.isMultiple() ? null : a.getValue(instance).get();
			if (value != null) {
				Element e = (Element) root.appendChild(document.createElementNS(null, "attribute"));
				e.setAttributeNS(null, "name", a.getName());
				e.setTextContent(value.toString());
			}
		}
		for (Instance r : (Collection<Instance>) Util.get(instance, rows)) {
			Object value = Util.get(r, path);
			root.appendChild(document.createElementNS(null, row)).appendChild(document.createElementNS(null, field))
					.setTextContent(value == null ? "" : value.toString());
		}
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(PlainSchemaBuilder.class.getResource("/stubs/xsd/declaration.xsd")).newValidator()
				.validate(new DOMSource(document));
		return true;
	}
}
