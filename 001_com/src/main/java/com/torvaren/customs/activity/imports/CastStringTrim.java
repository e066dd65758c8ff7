/*
 * Trims surrounding whitespace and, when a positive maximum is set, cuts the result to that many
 * characters.
 */
package com.torvaren.customs.activity.imports;

public	class CastStringTrim implements Cast<String,String>	{
	/**
	 * Zero or a negative value means no length limit; the no-argument constructor leaves it at 0.
	 */
	private int maxLength = 0;

	public CastStringTrim()	{
	}

	public CastStringTrim(int maxLength)	{
		this.maxLength = maxLength;
	}

	public String cast(String value) {
		if (value == null)
			return null;

		String rez = value;
		rez = rez.trim();

		// The limit applies after trimming: "  abcdef " with maxLength 4 becomes "abcdef", then
		// "abcd".
		if (maxLength > 0 && rez.length() > maxLength)
			return rez.substring(0,maxLength);
		else
			return rez;

	}
}
