package com.torvaren.customs.update;

/**
 * Failure while installing an update. A failed rollback is passed on wrapped in this exception.
 */
public class UpdateException extends Exception {

	public UpdateException(String message) {
		super(message);
	}

	public UpdateException(Exception e) {
		super(e);
	}

	public UpdateException(String message, Exception e) {
		super(message, e);
	}
}
