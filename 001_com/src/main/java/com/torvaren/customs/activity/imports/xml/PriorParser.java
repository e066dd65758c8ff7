/*
 * Reads a prior-declaration XML document into a new declaration instance in two SAX passes over
 * the same buffered bytes. The first pass uses TypeHandler to find the declaration kind, which
 * selects the type to instantiate; the second pass fills that instance through PriorHandler. Parse
 * and I/O failures are printed and rethrown as UJSException.
 */
package com.torvaren.customs.activity.imports.xml;

import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.lf5.util.StreamUtils;
import org.configurator.Instance;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class PriorParser {

	public static Instance parse(Context ctx, InputStream in)
	throws UJSException {
		try {
			// The whole input is held in memory so that both passes can read the same bytes.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtils.copy(in, out);
			XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			TypeHandler hand = new TypeHandler();
			reader.setContentHandler(hand);
			// A PriorException from this pass is swallowed and the handler's result is still read;
			// any other SAXException reaches the outer catch.
			try {
				reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
			} catch (PriorException e) {}
			Instance dec = null;
			String type = hand.getResult();
			// A2 selects the import declaration type and A3 the transit one; any other result,
			// null included, aborts with an exception.
			if ("A2".equals(type))
				dec = ctx.getTypeFactory().getType("EPIImportDcdDeclaration").newInstance();
			else if ("A3".equals(type))
				dec = ctx.getTypeFactory().getType("EPITransitDcdDeclaration").newInstance();
			else
				throw new UJSException("Wrong prior type!!!");
			PriorHandler up = new PriorHandler(dec);
			reader.setContentHandler(up);
			// The same reader and settings are reused for the second pass, with only the content
			// handler replaced.
			reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
			return up.getInstance();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new UJSException("");
		} catch (SAXException e) {
			e.printStackTrace();
			throw new UJSException("");
		} catch (IOException e) {
			e.printStackTrace();
			throw new UJSException("");
		}
	}
}
