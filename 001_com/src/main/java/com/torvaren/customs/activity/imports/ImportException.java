package com.torvaren.customs.activity.imports;

/**
 * Failure of a table or XML import. The importers wrap the underlying exception with a message
 * for the user.
 */
public class ImportException extends Exception {

	public ImportException(String message) {
		super(message);
	}

	public ImportException(String message, Exception e) {
		super(message, e);
	}
}
