/*
 * Serializes DOM nodes either to XML text or to a UTF-8 byte stream, both through one shared
 * transform step, and copies a NodeList into a Collection so it can be iterated.
 */
package com.torvaren.customs.activity.imports.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the bodies of the customs messages.
 */
public class XmlUtil {

	public static Collection<Node> asList(NodeList nodes) {
		// Copies the nodes in their order into a list sized to the NodeList's length; an empty
		// NodeList gives an empty list.
		Collection<Node> list = new ArrayList<Node>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++)
			list.add(nodes.item(i));
		return list;
	}

	/**
	 * The node as an XML document, indented or not.
	 */
	public static String toXML(Node node, boolean indent) {
		StringWriter writer = new StringWriter();
		transform(node, new StreamResult(writer), indent);
		return writer.toString();
	}

	/**
	 * The node as an XML document in UTF-8.
	 */
	public static InputStream toStream(Node node) {
		// The whole document is written into memory first, and the returned stream reads from a
		// copy of those bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transform(node, new StreamResult(out), false);
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static void transform(Node node, Result result, boolean indent) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			transformer.transform(new DOMSource(node), result);
		} catch (TransformerException e) {
			// A transformer failure is rethrown unchecked, so callers of toXML and toStream need
			// not handle a checked exception.
			throw new IllegalStateException(e);
		}
	}
}
