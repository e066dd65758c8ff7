/*
 * Turns a declaration XML stream into a typed instance with two SAX passes over one in-memory
 * copy. A TypeHandler pass picks the type name and scheme, then a Handler or HandlerForNewScheme
 * pass fills a new instance of that type. parseCustomsParts writes registration numbers into an
 * existing instance in one pass.
 */
package com.torvaren.customs.activity.imports.xml.dcc1;

import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.lf5.util.StreamUtils;
import org.configurator.Instance;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class Parser {
	private static final Logger LOG = Logger.getLogger(Parser.class);
	
	public static Instance parse(Context ctx, InputStream in) throws UJSException {
		try {
			// The stream is read once into memory because it is parsed twice.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtils.copy(in, out);
			XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// no external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			TypeHandler hand = new TypeHandler();
			reader.setContentHandler(hand);

			try {
				// Exception here is this package's SAXException subclass, not java.lang.Exception,
				// so only that type is logged and skipped. Any other SAXException from the type
				// pass goes to the outer catch.
				reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
			} catch (Exception e) {
				LOG.error("", e);
			}

			Instance dec = null;
			Handler up;
			String type;

			// With no result the prefix is empty, so the bare ImportDcc1Declaration type is
			// requested; a result X asks for XImportDcc1Declaration.
			if(hand.getResult() != null){
				type = hand.getResult();
			}
			else {
				type = "";
			}

            dec = ctx.getTypeFactory().getType(type + "ImportDcc1Declaration").newInstance();
			if ( hand.getIsNewScheme())
				up = new HandlerForNewScheme(ctx,dec, hand.declarationWithoutGoods());
			else up = new Handler(ctx,dec);

			// The same reader and its entity settings are reused; the new handler replaces the
			// type handler before the bytes are parsed again.
			reader.setContentHandler(up);
			reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
			return up.getInstance();
		} catch(FileNotFoundException e) {
			LOG.error("", e);
			throw new UJSException("");
		} catch(SAXException e) {
			LOG.error("", e);
			throw new UJSException("");
		} catch(IOException e) {
			LOG.error("", e);
			throw new UJSException("");
		}
	}
	
	public static void parseCustomsParts(Context ctx, Instance dec, InputStream in) throws UJSException {
		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtils.copy(in, out);
			XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// no external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// This is the dcc2 CustomsPartsHandler, not this package's class of the same name;
			// both map RegNumGtd to regNumber.
			com.torvaren.customs.activity.imports.xml.dcc2.CustomsPartsHandler up = new com.torvaren.customs.activity.imports.xml.dcc2.CustomsPartsHandler(ctx, dec);
			reader.setContentHandler(up);
			reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
		} catch(FileNotFoundException e) {
			LOG.error("", e);
			throw new UJSException("");
		} catch(SAXException e) {
			LOG.error("", e);
			throw new UJSException("");
		} catch(IOException e) {
			LOG.error("", e);
			throw new UJSException("");
		}
	}
	
}
