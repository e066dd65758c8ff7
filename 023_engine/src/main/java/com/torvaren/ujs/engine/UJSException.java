package com.torvaren.ujs.engine;

/**
 * Engine-level error. Its message is shown to the user.
 */
public class UJSException extends Exception {

	private static final long serialVersionUID = 1L;

	public UJSException(String message) {
		super(message);
	}

	public UJSException(String message, Throwable cause) {
		super(message, cause);
	}
}
