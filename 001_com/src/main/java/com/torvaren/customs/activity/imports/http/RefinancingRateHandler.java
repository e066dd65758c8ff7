/*
 * SAX handler that builds refinancing-rate instances from Item elements, each with Date and Value
 * children. startElement creates an instance for each Item and opens a text buffer for Date and
 * Value. characters fills that buffer, and endElement parses the text into onDate or rate. Closing
 * an Item stores the instance in the result map keyed by its onDate alone, so two items with the
 * same date leave only the later one.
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

public class RefinancingRateHandler implements XMLHandler<Map<UKey, Instance>> {
	
	/**
	 * Text for the open Date or Value element; null elsewhere so surrounding whitespace is
	 * ignored.
	 */
	private StringBuffer curBuf = new StringBuffer();
	
	private Instance currNode = null;
	
	private Type type;

	private Map<UKey, Instance> map = new HashMap<UKey, Instance>();
	
	/**
	 * Starts as today and is replaced by each parsed Date element.
	 */
	private Date currentDate = new Date(Util.getCurrentDate().getTime()); 	
	
	public RefinancingRateHandler(Type type) {
		this.type = type;
	}

	public void setDocumentLocator(Locator locator) {}
	
	public void startDocument() throws SAXException {}
	
	public void endDocument() throws SAXException {}
	
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}
	
	public void endPrefixMapping(String prefix) throws SAXException {
	}
	
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {
		
	    if (qualifiedName.equals("Item")) {
			// New instance per Item; the child elements that follow fill its fields.
			currNode = type.newInstance();
			
			Util.set(currNode, false, "isSystem");
		} else if (qualifiedName.equals("Date")) {
			curBuf = new StringBuffer();
		} else if (qualifiedName.equals("Value")) {
			curBuf = new StringBuffer();
		}
	}

	/**
	 * # Дата действия ставки рефинансирования - onDate
	 * # Значение  - rate
	 */
	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {
		if (qualifiedName.equals("Item")) {
			// The key uses only the instance's onDate, unlike the currency handler, which also
			// uses the code.
			map.put(new UKey((Object) Util.get(currNode, "onDate")), currNode);
		} else if (qualifiedName.equals("Date")) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy"); 
				// Month-first pattern; text that does not parse aborts the whole parse with a
				// SAXException.
				currentDate = new Date(format.parse(curBuf.toString()).getTime());
				Util.set(currNode, currentDate, "onDate");
			} catch (ParseException e) {
				throw new SAXException("Не установлена дата на которую запрашивается ставка рефинансирования.", e);
			}
			
		} else if (qualifiedName.equals("Value")) {
		     // Value text is converted to a Float and stored in the "rate" field.
		     Object value = Format.b(Float.class, curBuf.toString());
		     Util.set(currNode, value, "rate");
		} 

		// Reset after every end tag so text between elements is not collected.
		curBuf = null;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (curBuf == null) return ;
		
		curBuf.append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
	
	public void processingInstruction(String target, String data) throws SAXException {}
	
	public void skippedEntity(String name) throws SAXException {}

	/**
	 * Returns the handler's own map, filled during parsing.
	 */
	public Map<UKey, Instance> getResult() {
		return map;
	}

}
