/*
 * Maps a property to a Long-valued attribute whose serialize and deserialize both return null, so
 * no value passes through either of them.
 */
package com.torvaren.configurator.attribute;

import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicInstance;

import org.hibernate.mapping.Property;

public class DependantValueAttribute extends ObjectValueAttribute<Long> {


	public DependantValueAttribute(int mappedIndex, AbstractType mappedClassType, Property mappedProperty) 
	{
		super(mappedIndex, mappedClassType, mappedProperty, Long.class);
	}

	/**
	 * Whatever Long is passed in, callers get null back.
	 */
	@Override
	public Object[] serialize(Long value) {
		return null;
	}

	@Override
	public Long deserialize(DynamicInstance instance, Object value) {
		return null;
	}
}
