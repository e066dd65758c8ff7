/*
 * Declares a type's Long id attribute, built directly at index -1 rather than from a mapped
 * property; serialize and deserialize both return null.
 */
package com.torvaren.configurator.attribute;

import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicInstance;

public final class IdValueAttribute extends ObjectValueAttribute<Long> {

	public IdValueAttribute(AbstractType classType) {
		super(-1, classType, "id", Long.class, "long");
	}

	@Override
	public Object serialize(Long value) {
		return null;
	}

	@Override
	public Long deserialize(DynamicInstance instance, Object value) {
		return null;
	}
}
