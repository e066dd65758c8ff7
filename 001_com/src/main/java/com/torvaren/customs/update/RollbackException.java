package com.torvaren.customs.update;

/**
 * Failure while rolling back an update step.
 */
public class RollbackException extends Exception {

	public RollbackException(String message) {
		super(message);
	}

	public RollbackException(String message, Exception e) {
		super(message, e);
	}
}
