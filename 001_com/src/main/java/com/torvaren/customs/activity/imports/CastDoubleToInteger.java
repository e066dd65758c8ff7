/*
 * Parses any value's text as a double and truncates it toward zero, so "3.9" gives 3; text that is
 * not a number throws NumberFormatException, and null gives null.
 */
package com.torvaren.customs.activity.imports;

public	class CastDoubleToInteger implements Cast<Object, Integer> {
	public Integer cast(Object value)	{
		if (value == null)
			return null;

		Double f = new Double(value.toString());

		return new Integer(f.intValue());
	}
}
