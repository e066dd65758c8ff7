/*
 * Reads an "X" flag inverted: "X" or "x" gives FALSE, any other text, even empty, gives TRUE, and
 * null stays null.
 */
package com.torvaren.customs.activity.imports;

public	class CastFalse	implements Cast<String, Boolean> {
	public CastFalse() {}

	public Boolean cast(String value) {
		if (value == null)
			return null;

		if ("X".equals(value.toUpperCase()))
			return Boolean.FALSE;
		else {
			return Boolean.TRUE;
		}
	}
}
