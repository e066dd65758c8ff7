package com.torvaren.customs.converter.xml.electron;

import com.torvaren.customs.converter.xml.XMLUtil;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.configurator.Instance;

/**
 * Base of the builders that write a declaration as an XML document: the builder is made for one
 * instance and buildXML gives the document's text.
 */
public abstract class AbstractBuilder {

	protected Instance instance;

	public AbstractBuilder(Instance instance) {
		this.instance = instance;
	}

	public abstract String buildXML() throws UnsupportedEncodingException, JAXBException;

	/**
	 * The element written as an XML document in UTF-8.
	 */
	protected String toXmlString(JAXBElement<?> element) throws JAXBException {
		return XMLUtil.toXmlString(element);
	}
}
