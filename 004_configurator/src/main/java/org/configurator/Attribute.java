package org.configurator;

/**
 * A mapped property of a type.
 */
public interface Attribute<V> {

	String getName();

	/** Type of the referenced or contained instances, null for plain values. */
	Type getValueType();

	Class getValueClass();

	String[] getAnnotation(String key);

	boolean isComponent();

	boolean isInstance();

	boolean isMultiple();

	Value<V> getValue(Instance instance);

	Attribute<V> clone();

	void copy(Attribute<V> attribute);
}
