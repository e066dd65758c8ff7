/*
 * Parses a ratio string into a Short, dropping colons at its ends; null or blank input gives null.
 */
package com.torvaren.customs.activity.imports;

public class CastCurrencyRatio implements Cast<String, Short> {
	public CastCurrencyRatio()	{}

	public Short cast(String value)	{
		if (value == null)
			return null;

		// "100:" becomes "100 ", trims to "100" and gives 100; an inner colon, as in "1:100",
		// leaves "1 100" and the Short constructor throws NumberFormatException.
		value = value.replace(':',' ');
		value = value.trim();

		if (value.length() == 0)
			return null;

		return new Short(value);
	}
}
