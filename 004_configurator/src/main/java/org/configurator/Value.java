package org.configurator;

/**
 * The value of an attribute in one instance.
 */
public interface Value<V> {

	V get();

	void set(V value);
}
