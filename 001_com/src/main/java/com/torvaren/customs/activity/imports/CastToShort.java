/*
 * Parses a value's text directly as a Short, so "3.0" or "40000" throw NumberFormatException; null
 * gives null.
 */
package com.torvaren.customs.activity.imports;

public class CastToShort implements Cast<Object, Short> {
	public Short cast(Object value)	{
		if (value == null)
			return null;
		return new Short(value.toString());
	}
}
