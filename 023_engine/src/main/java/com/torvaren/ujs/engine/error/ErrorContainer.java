package com.torvaren.ujs.engine.error;

import java.util.List;

/**
 * The result of one validation. getErrors returns the list itself, so removing an error from it
 * removes it from the container.
 */
public class ErrorContainer {

	private final List<ControlError> errors;

	public ErrorContainer(List<ControlError> errors) {
		this.errors = errors;
	}

	public List<ControlError> getErrors() {
		return errors;
	}
}
