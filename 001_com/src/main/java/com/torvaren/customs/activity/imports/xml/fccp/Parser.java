/*
 * Builds an instance from an XML stream in two SAX passes over one in-memory copy. The first pass
 * uses TypeHandler to learn the type name, and the second fills a new instance of that type
 * through Handler. Both passes use a Xerces reader with external entities and external DTD loading
 * turned off. Any read or parse failure is printed and rethrown as a UJSException with an empty
 * message.
 */
package com.torvaren.customs.activity.imports.xml.fccp;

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

public class Parser {
	
	public static Instance parse(Context ctx, InputStream in) throws UJSException{
		Instance dec = null;
		try{
			
	        // Buffering lets the same bytes be parsed twice.
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        
			StreamUtils.copy(in,out);
			
			XMLReader reader = XMLReaderFactory.createXMLReader( "org.apache.xerces.parsers.SAXParser" );
			reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			reader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			TypeHandler typeHandler = new TypeHandler();
			reader.setContentHandler( typeHandler );

			// first pass only determines the document type
			try {
				// Only this package's Exception class is caught here, because it hides
				// java.lang.Exception. Other SAX or IO errors from this pass reach the outer
				// handlers.
				reader.parse( new InputSource( new ByteArrayInputStream(out.toByteArray()) ));
			} catch (Exception e) {}
			
			// The name is passed unchanged to the type factory.
			String type = typeHandler.getResult();
		
		    dec = ctx.getTypeFactory().getType(type).newInstance();
			
			Handler handler = new Handler(ctx, dec);
			
			reader.setContentHandler( handler  );
			
			reader.parse( new InputSource( new ByteArrayInputStream(out.toByteArray()) ));
			
			return handler.getInstance();
		}catch(FileNotFoundException e){
			e.printStackTrace();
			throw new UJSException("");
		}
		catch(SAXException e) {
			e.printStackTrace();
			throw new UJSException("");
		}
		catch(IOException e) {
			e.printStackTrace();
			throw new UJSException("");
		}
	}
}
