package com.torvaren.customs.xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Runs a SAX parse of a document with a handler; the handler's result is then read with
 * {@link XMLHandler#getResult()}.
 */
public class XMLParser {

	/**
	 * Parses the stream with the handler. Elements reach the handler by their qualified names.
	 */
	public static void parse(XMLHandler<?> handler, InputStream in) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(in));
	}
}
