/*
 * Converts any value to a Double by parsing its string form; null gives null.
 */
package com.torvaren.customs.activity.imports;

public class CastToDouble implements Cast<Object, Double> {
	public CastToDouble()	{}

	public Double cast(Object value)	{
		if (value == null)
			return null;

		return new Double(value.toString());
	}
}
