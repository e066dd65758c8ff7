/*
 * Only the exact string "0" gives FALSE; any other text, including " 0" or "false", gives TRUE,
 * and null gives null.
 */
package com.torvaren.customs.activity.imports;

public	class CastStringToBoolean implements Cast<String, Boolean> {

	public Boolean cast(String value) {
		if (value == null)
			return null;

		if ("0".equals(value))
			return Boolean.FALSE;
		else {
			return Boolean.TRUE;
		}
	}
}
