/*
 * Holds a single plain value: the attribute is neither multiple nor an instance reference. Values
 * pass unchanged through set, get, wrap, unwrap, serialize and deserialize, so the object stored
 * is the object read back and the object serialized.
 */
package com.torvaren.configurator.attribute;

import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicInstance;
import com.torvaren.configurator.DynamicValue;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ValueAttribute;
import org.hibernate.mapping.Property;

public class ObjectValueAttribute <V> extends AbstractAttribute<V> implements ValueAttribute<V> {

	public ObjectValueAttribute(int index, AbstractType classType, Property property, Class valueClass) {
		super(index, classType, property, valueClass);
	}

	public ObjectValueAttribute(int index, AbstractType classType, String name, Class valueClass,
			String valueTypeName) {
		super(index, classType, name, valueClass, valueTypeName);
	}

	@Override
	public void afterBuild() {
	}

	@Override
	public boolean isMultiple() {
		return false;
	}

	@Override
	public boolean isInstance() {
		return false;
	}

	@Override
	public DynamicValue<V> create(DynamicInstance instance) {
		return new DynamicValue<V>(this, instance);
	}

	@Override
	public Type getValueType() {
		return null;
	}

	@Override
	public V set(V oldValue, V newValue) {
		check(newValue);
		return newValue;
	}

	@Override
	public V get(V currentValue) {
		return currentValue;
	}

	@Override
	public V wrap(DynamicInstance instance, V newValue) {
		return newValue;
	}

	@Override
	public V unwrap(DynamicInstance instance, V currentValue) {
		return currentValue;
	}

	@Override
	public void copy(Instance target, DynamicValue<V> sourceValue) {
		DynamicValue<V> targetValue = getValue(target);
		targetValue.set(sourceValue.get());
	}

	@Override
	public Object serialize(V value) {
		return value;
	}

	@Override
	public V deserialize(DynamicInstance instance, Object value) {
		return (V) value;
	}

}
