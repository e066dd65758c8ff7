/*
 * Builds a declaration instance from XML in two SAX passes over a buffered copy. The TypeHandler
 * pass yields a type code and the scheme edition. The second pass, with Handler or
 * HandlerForNewScheme, fills a new instance of the type DT plus that code. parseCustomsParts
 * writes permit fields into an existing instance in one pass.
 */
package com.torvaren.customs.activity.imports.xml.dt;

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
			// The input is buffered in full because the same bytes are parsed twice.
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
				reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
			} catch (Exception e) {
				// Unlike the dcc parsers, this package's Exception from the type pass aborts the
				// import instead of being skipped.
				LOG.error("", e);
				throw new UJSException("");
			}

			Instance dec = null;
			Handler up = null;
			String type = hand.getResult();

			// For example, cp Im and cmc UD give the code ImUD and the type DTImUD.
			dec = ctx.getTypeFactory().getType("DT" + type).newInstance();
			if ( hand.getIsNewScheme() ) 
				up = new HandlerForNewScheme(ctx,dec);
			else up = new Handler(ctx,dec);

			// The same reader is reused; only its content handler changes before the second pass.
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
			CustomsPartsHandler up = new CustomsPartsHandler(ctx, dec);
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
