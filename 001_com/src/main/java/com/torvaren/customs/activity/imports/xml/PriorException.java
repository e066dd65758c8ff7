/*
 * SAXException subtype that PriorParser catches and ignores during its first, type-detecting
 * parse.
 */
package com.torvaren.customs.activity.imports.xml;

import org.xml.sax.SAXException;

public class PriorException extends SAXException {

	public PriorException() {
		super();
	}

	public PriorException(String message) {
		super(message);
	}

	public PriorException(Exception e) {
		super(e);
	}

	public PriorException(String message, Exception e) {
		super(message, e);
	}
}
