package org.configurator;

/**
 * A persistent object of a {@link Type}. Its values are reached through the type's attributes.
 */
public interface Instance {

	Type getType();

	/** The entity name of the instance's type. */
	String getName();

	/** The identifier, or null until the instance is stored. */
	Long id();

	/** Stores the instance through the current thread's session. */
	void store();

	/** Deletes the instance through the current thread's session. */
	void delete();

	/** Copies the values of a compatible instance into this one. */
	void copy(Instance source);

	<V> Value<V> getValue(Attribute<V> attribute);

	Value[] getValues();

	Instance clone();
}
