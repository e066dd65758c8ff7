/*
 * Copies an XML stream into memory, parses it with a Xerces SAX reader whose Handler fills a new
 * VDTDeclaration instance from the context's type factory, and then gives that instance and the
 * buffered bytes back to the Handler before returning it. Any I/O or SAX failure surfaces as a
 * UJSException.
 */
package com.torvaren.customs.activity.imports.xml.vdt;

import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBException;

import org.apache.log4j.lf5.util.StreamUtils;
import org.configurator.Instance;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class Parser {

	public static Instance parse(Context ctx, InputStream is) throws UJSException,
			JAXBException {
		
		try{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole input is buffered first because the bytes are needed twice: once for parsing
		// and again by setFieldsForFilters after parsing.
		StreamUtils.copy( is, baos );
		// get an XML reader
		
		XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		// external entities and DTDs are not resolved
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Created before parsing so the Handler builds into it; getInstance is read only after
		// parse returns.
		Instance dec = ctx.getTypeFactory().getType("VDTDeclaration").newInstance();
		Handler up = new Handler(ctx, dec);
		reader.setContentHandler(up);

		// parse the document
		reader.parse(new InputSource(new ByteArrayInputStream( baos.toByteArray() )));
		Instance ins = up.getInstance();
		up.setFieldsForFilters(ins, baos);
		return up.getInstance();
		}catch(FileNotFoundException fnfe){
			fnfe.printStackTrace();
			throw new UJSException("");
		}catch(SAXException se){
			se.printStackTrace();
			throw new UJSException("");
		}catch(IOException ie){
			ie.printStackTrace();
			throw new UJSException("");
		}
	}
}
