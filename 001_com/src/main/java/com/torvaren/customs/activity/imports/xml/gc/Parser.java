/*
 * Builds a GuaranteeCertificate instance from an XML stream in a single SAX pass. The input is
 * buffered, and a Xerces reader with external entities and external DTD loading turned off feeds
 * it to Handler, which returns the filled instance. Read and parse failures are printed and
 * rethrown as UJSException with an empty message.
 */
package com.torvaren.customs.activity.imports.xml.gc;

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
			
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        
			StreamUtils.copy(in,out);
			
			XMLReader reader = XMLReaderFactory.createXMLReader( "org.apache.xerces.parsers.SAXParser" );
			reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			reader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			
			// The type is fixed, so no first pass is needed to find it.
			dec = ctx.getTypeFactory().getType("GuaranteeCertificate").newInstance();
			
			Handler handler = new Handler(ctx, dec);
			
			reader.setContentHandler( handler );
			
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
