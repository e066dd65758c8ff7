package com.torvaren.customs.converter.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;

/**
 * XML helpers for the declaration messages: xs:time values and JAXB conversion.
 */
public class XMLUtil {

	/**
	 * Parses an xs:time value, e.g. "14:30:00" or "14:30:00+03:00". Only the clock fields are
	 * meaningful; callers set the date themselves.
	 */
	public static Calendar parseTime(String time) {
		return DatatypeConverter.parseTime(time);
	}

	/**
	 * Reads a document as the given JAXB type, whatever the name and prefix of its root element.
	 */
	public static Object unmarshal(Class<?> type, String xml) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(type);
		return context.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
	}

	/**
	 * Writes an element as an XML document in UTF-8.
	 */
	public static String toXmlString(JAXBElement<?> element) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(element.getDeclaredType());
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		marshaller.marshal(element, writer);
		return writer.toString();
	}
}
