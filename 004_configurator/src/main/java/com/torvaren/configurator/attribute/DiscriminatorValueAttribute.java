/*
 * Models the discriminator attribute: a Long whose value is fixed when it is created and cannot be
 * set afterwards.
 */
package com.torvaren.configurator.attribute;

import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicInstance;
import com.torvaren.configurator.DynamicValue;

import org.hibernate.mapping.Property;

public class DiscriminatorValueAttribute extends ObjectValueAttribute<Long> {

	public DiscriminatorValueAttribute(int mappedIndex, AbstractType mappedClassType, Property mappedProperty) {
		super(mappedIndex, mappedClassType, mappedProperty, Long.class);
	}

	/**
	 * The initial value is the id of the instance's own type, so every instance stores which type
	 * it belongs to.
	 */
	@Override
	public DynamicValue<Long> create(DynamicInstance instance) {
		return new DynamicValue<Long>(this, instance, instance.getType().id());
	}

	public boolean isDiscriminator() {
		return true;
	}
	
	@Override
	public Long set(Long oldValue, Long newValue) {
		throw new IllegalArgumentException("Discriminator attribute cannot be changed.");
	}
}
