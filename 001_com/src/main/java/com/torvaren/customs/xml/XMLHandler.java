package com.torvaren.customs.xml;

import org.xml.sax.ContentHandler;

/**
 * A SAX handler that builds a result from the document it is given (see {@link XMLParser}).
 */
public interface XMLHandler<T> extends ContentHandler {

	/**
	 * The result built from the parsed document.
	 */
	T getResult();
}
