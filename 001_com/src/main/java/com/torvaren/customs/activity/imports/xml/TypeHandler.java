package com.torvaren.customs.activity.imports.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * First pass of an XML import: finds the kind of the document before a full handler fills an
 * instance of it. The kind is the trimmed text of the first element of one name. Here it is the
 * prior information type, TYPE_DCL ("A2" import, "A3" transit), the element that carries the
 * column of the same name of the DBF archives.
 */
public class TypeHandler extends DefaultHandler {

	private final String element;

	private boolean found = false;

	private StringBuffer text;

	private String result;

	public TypeHandler() {
		this("TYPE_DCL");
	}

	/**
	 * @param element qualified name of the element that names the kind
	 */
	protected TypeHandler(String element) {
		this.element = element;
	}

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
		if (!found && element.equals(qualifiedName)) {
			found = true;
			text = new StringBuffer();
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (text != null)
			text.append(ch, start, length);
	}

	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		if (text != null && element.equals(qualifiedName)) {
			result = text.toString().trim();
			text = null;
		}
	}

	/**
	 * Whether the document has the element.
	 */
	protected boolean isFound() {
		return found;
	}

	/**
	 * The text of the element, or null when the document has none.
	 */
	public String getResult() {
		return result;
	}
}
