/*
 * SAXException subclass whose constructors forward message and cause; inside this package its name
 * hides java.lang.Exception.
 */
package com.torvaren.customs.activity.imports.xml.fccp;

import org.xml.sax.SAXException;

public class Exception extends SAXException {

	public Exception() {
		super();
	}

	public Exception(String message) {
		super(message);
	}

	public Exception(Exception e) {
		super(e);
	}

	public Exception(String message, Exception e) {
		super(message, e);
	}

}
