package org.configurator;

import java.util.Collection;

/**
 * Schema and behaviour of persistent instances, built from an entity mapping.
 */
public interface Type {

	String getName();

	Instance newInstance();

	Instance getInstance(Long id);

	Collection<Instance> getInstances();

	/** Finds an attribute by its dotted path; null when nothing matches. */
	Attribute getAttribute(String path);

	<T> Attribute<T> getAttribute(Class<T> valueClass, String path);

	<T> Attribute<Collection<T>> getMultipleAttribute(Class<T> valueClass, String path);

	Attribute[] getAttributes();

	Attribute[] getSuperAttributes();

	Attribute getSuperAttribute(String path);

	<T> Attribute<T> getSuperAttribute(Class<T> valueClass, String path);

	<T> Attribute<Collection<T>> getSuperMultipleAttribute(Class<T> valueClass, String path);

	boolean isAvailable(Attribute attribute);

	/** Meta values of the nearest type in the super chain that has the key, or null. */
	String[] getAnnotation(String key);

	String[] getAnnotation(String key, boolean recursive);

	Type getSuperType();

	Type getParentType();

	boolean isComponent();

	boolean isAbstract();

	boolean isExtenderType(Type type);

	boolean isInstance(Object object);

	Type clone();

	void copy(Type type);
}
