package com.torvaren.customs.utils.xml;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.configurator.Instance;

/**
 * An instance as the XML builders read it: the value at an attribute path in the type an XML
 * element needs. A path that the instance's type does not have reads as no value (a builder
 * serves every kind of its document).
 */
public class XMLContext {

	private final Instance instance;

	public XMLContext(Instance instance) {
		this.instance = instance;
	}

	private Object get(String path) {
		if (instance == null || !Util.isAvailable(instance.getType(), path))
			return null;
		Object value = Util.get(instance, path);
		return value instanceof String && ((String) value).trim().length() == 0 ? null : value;
	}

	/**
	 * Whether the path has a value (an empty text is none).
	 */
	public boolean checkOneNotNull(String path) {
		return get(path) != null;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value instanceof String ? (String) value : Format.c(value);
	}

	public BigDecimal getBigDecimal(String path) {
		Object value = get(path);
		return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public BigInteger getBigInteger(String path) {
		BigDecimal value = getBigDecimal(path);
		return value == null ? null : value.toBigInteger();
	}

	public Boolean getBoolean(String path) {
		Object value = get(path);
		return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
	}

	/**
	 * A date as xs:date (no time, no time zone).
	 */
	public XMLGregorianCalendar getXMLDate(String path) {
		Date value = (Date) get(path);
		if (value == null)
			return null;
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(value);
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendarDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), DatatypeConstants.FIELD_UNDEFINED);
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public Collection<Instance> getCollection(String path) {
		return (Collection<Instance>) get(path);
	}

	public int getCollectionSize(String path) {
		Collection<Instance> col = getCollection(path);
		return col == null ? 0 : col.size();
	}
}
