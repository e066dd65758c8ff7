/*
 * Reads an "X" flag: "X" or "x" gives TRUE, any other text gives FALSE, and null stays null.
 */
package com.torvaren.customs.activity.imports;

public	class CastTrue implements Cast<String, Boolean>	{
	public Boolean cast(String value)	{
		if (value == null)
			return null;

		if ("X".equals(value.toUpperCase()))
			return Boolean.TRUE;
		else {
			return Boolean.FALSE;
		}
	}	
}
