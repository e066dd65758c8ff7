/*
 * Unchecked exception that carries only a message; TypeFactory.newInstance throws it when the
 * factory class cannot be created.
 */
package org.configurator;

public class ConfiguratorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfiguratorException(String message) {
		super(message);
	}
}
