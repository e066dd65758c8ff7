package com.torvaren.customs.dbserver;

/**
 * SQL functions written the way the database server understands them. The application database
 * (Derby) takes the standard LENGTH and SUBSTR.
 */
public class ServerDB {

	/**
	 * Length of a character column, e.g. "length(code)".
	 */
	public static String getLength(String column) {
		return new StringBuilder("length(").append(column).append(")").toString();
	}

	/**
	 * Part of a character column from position from (1-based) of len characters, e.g.
	 * "substr(code, 1, 4)".
	 */
	public static String getSubstring(String column, String from, String len) {
		return new StringBuilder("substr(").append(column).append(", ").append(from).append(", ").append(len).append(")").toString();
	}
}
