/*
 * Parses a value's text as a double and narrows it to a Short; out-of-range values wrap, so
 * 70000.0 gives 4464 (70000 − 65536), and null gives null.
 */
package com.torvaren.customs.activity.imports;

public class CastDoubleToShort implements Cast<Object, Short> {
	public CastDoubleToShort()	{}

	public Short cast(Object value)	{
		if (value == null)
			return null;

		Double f = new Double(value.toString());

		return new Short(f.shortValue());
	}
}
