package com.torvaren.customs.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Request parameters handed to every activity. The dispatcher fills it from the request: a
 * parameter with one value is kept as a String, one with several values as a String[], and an
 * uploaded file of a multipart request as its commons-fileupload FileItem. Activities also put
 * their own values (as text) and pass the set on to forms and nested activities.
 */
public class Parameters extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public Parameters() {
		super();
	}

	/**
	 * The first value of the parameter, or null when there is none.
	 */
	public String getParameterValue(String name) {
		Object value = get(name);
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			return values.length == 0 ? null : values[0];
		}
		return value == null ? null : value.toString();
	}

	/**
	 * All values of the parameter, or null when there is none.
	 */
	public String[] getParameterValues(String name) {
		Object value = get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof String[]) {
			return (String[]) value;
		}
		return new String[] { value.toString() };
	}

	/**
	 * The parameter names. The enumeration works on a copy, so the set may change meanwhile.
	 */
	public Enumeration<String> getParametersNames() {
		return Collections.enumeration(new ArrayList<String>(keySet()));
	}

	/**
	 * "true", "on" and "1" count as true.
	 */
	public boolean proceedAsBoolean(String name) {
		String value = getParameterValue(name);
		return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "1".equals(value);
	}
}
