/*
 * Turns a daily exchange-rate XML document into new classifier instances, keyed by numeric
 * currency code and the document's date. startElement reads the Date attribute of DailyExRates
 * into currentDate and creates a fresh instance for each Currency element, stamped with that date.
 * Each leaf child opens a text buffer, characters fills it, and endElement copies the text into
 * the matching field. Closing a Currency element puts its instance into the result map, so a later
 * currency with the same code and date replaces the earlier one.
 */
package com.torvaren.customs.activity.imports.http;

import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.xml.XMLHandler;
import com.torvaren.ujs.engine.tag.Format;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class CurrencyHandler implements XMLHandler<Map<UKey, Instance>> {

	/**
	 * Collects text for one leaf element at a time; it is null between leaves, so text outside
	 * NumCode, CharCode, Name, Rate and Scale is dropped.
	 */
	private StringBuffer curBuf = new StringBuffer();
	
	/**
	 * Instance being filled for the open Currency element; it stays null until the first Currency
	 * starts.
	 */
	private Instance currNode = null;
	
	private Type type;

	private Map<UKey, Instance> map = new HashMap<UKey, Instance>();
	
	/**
	 * Defaults to today; the second constructor or a DailyExRates Date attribute replaces it.
	 */
	private Date currentDate = new Date(Util.getCurrentDate().getTime()); 	
	
	public CurrencyHandler(Type type) {
		this.type = type;
	}

	public CurrencyHandler(Type type,Date currentDate) {
		this.type = type;
		this.currentDate = currentDate;
	}
	
	
	public void setDocumentLocator(Locator locator) {		
	}
	
	public void startDocument() throws SAXException {
	}
	
	public void endDocument() throws SAXException {
	}
	
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}
	
	public void endPrefixMapping(String prefix) throws SAXException {
	}
	
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {
		if (qualifiedName.equals("DailyExRates")) {
			// getIndex returns -1 when the attribute is absent, and the handler then aborts
			// parsing with a SAXException.
			int index = atts.getIndex("Date");
			
			if (index == -1) {
				throw new SAXException("Не установлена дата на которую запрашиваются курсы валют.");
			} else {
				try {
					// The pattern puts the month first; text that does not parse is rethrown as a
					// SAXException with the same message.
					SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy"); 
					currentDate = new Date(format.parse(atts.getValue("Date")).getTime());
				} catch (ParseException e) {
					throw new SAXException("Не установлена дата на которую запрашиваются курсы валют.", e);
				}
			}
		} else if (qualifiedName.equals("Currency")) {
			currNode = type.newInstance();		
			
			// Both bounds are set to the document date before any child values arrive.
			Util.set(currNode, currentDate, "onDate");
			Util.set(currNode, currentDate, "offDate");
			Util.set(currNode, false, "isSystem");
		} else if (qualifiedName.equals("NumCode")) {
			// Each leaf starts with an empty buffer, so text from the previous element does not
			// carry over.
			curBuf = new StringBuffer();
		} else if (qualifiedName.equals("CharCode")) {
			curBuf = new StringBuffer();
		} else if (qualifiedName.equals("Name")) {
			curBuf = new StringBuffer();
		} else if (qualifiedName.equals("Rate")) {
			curBuf = new StringBuffer();
		} else if (qualifiedName.equals("Scale")) {
			curBuf = new StringBuffer();
		}
	}

	/**
	 * # Code (NumCode)
	 * # Name
	 * # Currency Rate (Rate)
	 * # Currency Scale (Scale)
	 * # Current Date - на этот день запрашиваем данные
	 */
	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {
		if (qualifiedName.equals("Currency")) {
			// The key pairs the code parsed from NumCode with the document date; an entry with the
			// same pair is overwritten.
			map.put(new UKey(Util.get(currNode, "code"), currentDate), currNode);
		} else if (qualifiedName.equals("NumCode")) {
			Util.set(currNode, curBuf.toString(), "code");
		} else if (qualifiedName.equals("CharCode")) {
			// CharCode не сохраняется
		} else if (qualifiedName.equals("Name")) {
			Util.set(currNode, curBuf.toString(), "name");
		} else if (qualifiedName.equals("Rate")) {
		     // The Rate text is converted to a Double by Format.b and stored in the "currency"
		     // field.
		     Object value = Format.b(Double.class, curBuf.toString());
		     Util.set(currNode, value, "currency");
		} else if (qualifiedName.equals("Scale")) {
			Object value = Format.b(Integer.class, curBuf.toString());
			Util.set(currNode, value, "scale");
		}
		
		// Resetting after every end tag, including Currency and DailyExRates, stops whitespace
		// between elements from being appended to anything.
		curBuf = null;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (curBuf == null) return ;
		
		curBuf.append(ch, start, length);
	}
	
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}
	
	public void processingInstruction(String target, String data)
			throws SAXException {
	}
	
	public void skippedEntity(String name) throws SAXException {
	}


	/**
	 * Returns the handler's own map, filled during parsing, so it should be read after the parse
	 * has finished.
	 */
	public Map<UKey, Instance> getResult() {
		return map;
	}

}
