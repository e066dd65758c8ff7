/*
 * Provides a base SAX content handler that turns element text into attribute values on a
 * configurator Instance. Every callback except characters does nothing, so subclasses override
 * only the element events they need. characters appends text to curBuf while it is non-null. The
 * set helpers write a raw string or a value converted by Format into the named attribute of
 * currentInstance through Util.set. Clazz and TimeClass let a subclass describe, per element, the
 * target attribute, its value type and an optional date pattern.
 */
package com.torvaren.customs.activity.imports.xml;

import com.torvaren.customs.converter.xml.XMLUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Calendar;
import java.util.Date;

import org.configurator.Instance;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class AbstractHandler
implements ContentHandler {

	/**
	 * Describes one target attribute: id is the attribute path handed to Util.set, clazz the value
	 * type (String by default, meaning no conversion) and pattern an optional date format.
	 */
	protected static class Clazz {
		public String id;
		public Class  clazz = String.class;
		public String pattern;

		public Clazz(String id) {
			this.id = id;
		}
		public Clazz(String id, Class clazz) {
			this.id    = id;
			this.clazz = clazz;
		}

		public Clazz(String id, Class clazz, String pattern) {
			this.id      = id;
			this.clazz   = clazz;
			this.pattern = pattern;
		}
	}

	protected static class TimeClass extends Clazz {

		public TimeClass(String id) {
			super(id);
		}

		/**
		 * Combines the calendar XMLUtil.parseTime builds from the text with the year, month and
		 * day taken from date, so the result keeps the parsed time of day but falls on date's
		 * calendar day.
		 */
		public static Date parse(Date date, String time) {
			Calendar cal = XMLUtil.parseTime(time);
			Calendar tmp = Calendar.getInstance();
			tmp.setTime(date);
			cal.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH));
			return cal.getTime();
		}
	}

	protected Context    ctx;
	protected Instance   currentInstance;
	/**
	 * Collects element text across characters calls; while it is null, incoming text is dropped.
	 */
	protected StringBuffer curBuf = new StringBuffer();

	public AbstractHandler(Context ctx, Instance instance) {
		this.ctx = ctx;
		this.currentInstance = instance;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (curBuf == null)
			return;
		curBuf.append(ch, start, length);
	}

	public void endDocument() throws SAXException {
		// No action needed
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// No action needed
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		// No action needed
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		// No action needed
	}

	public void processingInstruction(String target, String data) throws SAXException {
		// No action needed
	}
	
	public void setDocumentLocator(Locator locator) {
		// No action needed
	}

	public void skippedEntity(String name) throws SAXException {
		// No action needed
	}

	public void startDocument() throws SAXException {
		// No action needed
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// No action needed
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// No action needed
	}

	protected void set(String obj, String id) {
		Util.set(currentInstance, obj, id);
	}

	protected void set(Class clazz, String obj, String id) {
		Util.set(currentInstance, Format.b(clazz, obj), id);
	}

	/**
	 * Converts obj with Format.bDate using the given pattern before storing it under id.
	 */
	protected void set(Class clazz, String obj, String id, String pattern) {
		Util.set(currentInstance, Format.bDate(obj, pattern), id);
	}
}
