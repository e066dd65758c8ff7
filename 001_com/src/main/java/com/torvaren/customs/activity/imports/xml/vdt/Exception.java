package com.torvaren.customs.activity.imports.xml.vdt;

import org.xml.sax.SAXException;

/**
 * This exception is thrown if an error occurs during parsing.
 */
public class Exception extends SAXException {

	/**
	 * This class shadows java.lang.Exception inside this package, so the constructors below take
	 * this type as the cause.
	 */
	public Exception(){
		super();
	}

	public Exception(String string) {
		super(string);
	}

	public Exception(Exception ex){
		super(ex);
	}

	public Exception(String string, Exception ex) {
		super(string,ex);
	}

}
