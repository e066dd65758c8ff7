/*
 * SAX exception for this package; in this package the simple name Exception resolves here instead
 * of to java.lang.Exception.
 */
package com.torvaren.customs.activity.imports.xml.dt;

import org.xml.sax.SAXException;

public class Exception extends SAXException {

	public Exception() {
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
