/*
 * SAX content handler that stores the text of mapped elements into fields of an existing instance.
 * startElement opens a buffer for a mapped name, and endElement converts it by descriptor kind and
 * clears it. It maps RegNumGtd to regNumber. Both this package's Parser and the dcc1 Parser use it
 * for their customs-parts pass.
 */
package com.torvaren.customs.activity.imports.xml.dcc2;

import com.torvaren.customs.activity.imports.xml.AbstractHandler;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CustomsPartsHandler extends AbstractHandler {

	private static final Logger LOG = Logger.getLogger(CustomsPartsHandler.class);
	/**
	 * Static and shared by all instances; it is filled once in the static block below.
	 */
	private static Map<String, Clazz> map = new HashMap<String, Clazz>();
	
	static {
		map.put("RegNumGtd", new Clazz("regNumber"));
	}
	
	public CustomsPartsHandler(Context ctx, Instance instance) {
		super(ctx, instance);
	}
	
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		Clazz clazz = map.get(qualifiedName);	
		if(clazz != null) {		
			// A time descriptor updates the Date already on the field. It is skipped for empty
			// text or when the field holds no value yet.
			if(clazz instanceof TimeClass) {			
				if(curBuf.toString().length() != 0 && Util.get(currentInstance, clazz.id) != null) {  				
					Date date = TimeClass.parse((Date) Util.get(currentInstance, clazz.id), curBuf.toString());
					Util.set(currentInstance, date, clazz.id);
				}
			} else {					
				// primitive
				if(clazz.clazz.getName().equals(String.class.getName())) {
					set(curBuf.toString(), clazz.id);
				} else if(clazz.pattern != null) {
					set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);  				
				} else {
					set(clazz.clazz, curBuf.toString(), clazz.id);  			
				}
			}
			// Dropped after use; the next mapped start tag creates a new buffer.
			curBuf = null;
		}
	}

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {	
		if(map.containsKey(qualifiedName)) {
			curBuf = new StringBuffer();
		}
	}
}
