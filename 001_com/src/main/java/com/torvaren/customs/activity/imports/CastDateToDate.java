/*
 * Turns a java.sql.Date into a plain java.util.Date holding the same millisecond time; null stays
 * null.
 */
package com.torvaren.customs.activity.imports;

public class CastDateToDate implements Cast<java.sql.Date, java.util.Date> {
	
	public java.util.Date cast(java.sql.Date value) {
		if (value == null)
			return null;
		
		return new java.util.Date(value.getTime());
	}
}
