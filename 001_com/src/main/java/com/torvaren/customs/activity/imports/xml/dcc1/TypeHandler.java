package com.torvaren.customs.activity.imports.xml.dcc1;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * First pass of the customs value declaration import (DTS-1 here, DTS-2 in the dcc2 package):
 * the scheme (the EAEU CustomsValueDeclaration or the older DTSout_CU), whether the declaration
 * has goods, and the kind: "Elec" for a declaration in the form of an electronic document (sign
 * "ЭД"), otherwise "".
 */
public class TypeHandler extends DefaultHandler {

	private boolean isNewScheme = false;

	private boolean hasGoods = false;

	private StringBuffer sign;

	private String result = "";

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
		if ("cvd:CustomsValueDeclaration".equals(qualifiedName))
			isNewScheme = true;
		if ("cacdo:CVDGoodsItemDetails".equals(qualifiedName) || "DTSout_CU:DTSout_CUGoodsCustomsCost".equals(qualifiedName))
			hasGoods = true;
		if ("casdo:EDocIndicatorCode".equals(qualifiedName) || "DTSout_CU:ElectronicDocumentSign".equals(qualifiedName))
			sign = new StringBuffer();
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (sign != null)
			sign.append(ch, start, length);
	}

	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		if (sign != null) {
			if ("ЭД".equals(sign.toString().trim()))
				result = "Elec";
			sign = null;
		}
	}

	public String getResult() {
		return result;
	}

	public boolean getIsNewScheme() {
		return isNewScheme;
	}

	/**
	 * A declaration without goods items (the new scheme allows it).
	 */
	public boolean declarationWithoutGoods() {
		return !hasGoods;
	}
}
