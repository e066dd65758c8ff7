/*
 * Keeps the proxy attribute's settings and component attribute but hands the value operations to a
 * principal attribute. Because getIndex returns the principal's index, values created, read and
 * copied through the proxy use the principal's slot in an instance. Value type, multiplicity and
 * serialization also follow the principal.
 */
package com.torvaren.configurator.attribute;

import com.torvaren.configurator.DynamicInstance;
import com.torvaren.configurator.DynamicValue;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ValueAttribute;

public class ProxyValueAttribute <V> extends AbstractAttribute<V> implements ValueAttribute<V> {

	/**
	 * Receives every delegated call below; fixed at construction.
	 */
	private final AbstractAttribute<V> principal;

	public ProxyValueAttribute(AbstractAttribute<V> proxyAttribute, AbstractAttribute<V> principalAttribute) {
		// The superclass part is initialized from proxyAttribute and takes its component
		// attribute, so only value behaviour comes from principalAttribute.
		super(proxyAttribute);
		principal = principalAttribute;
		setComponent(proxyAttribute.getComponentAttribute());
	}
	
	@Override
	public void afterBuild() {
		//do nothing
	}

	@Override
	public int getIndex() {
		return principal.getIndex();
	}

	@Override
	public DynamicValue<V> create(DynamicInstance instance) {
		return principal.create(instance);
	}

	@Override
	public void copy(Instance targetInstance, DynamicValue<V> sourceValue) {
		principal.copy(targetInstance, sourceValue);
	}

	@Override
	public V set(V oldValue, V newValue) {
		return principal.set(oldValue, newValue);
	}

	@Override
	public V wrap(DynamicInstance instance, V newValue) {
		return principal.wrap(instance, newValue);
	}

	@Override
	public V get(V currentValue) {
		return principal.get(currentValue);
	}

	@Override
	public V unwrap(DynamicInstance instance, V currentValue) {
		return principal.unwrap(instance, currentValue);
	}

	@Override
	public Type getValueType() {
		return principal.getValueType();
	}

	@Override
	public boolean isMultiple() {
		return principal.isMultiple();
	}

	@Override
	public void copy(Attribute<V> source) {
		principal.copy(source);
	}
	
	@Override
	public Object serialize(V value) {
		return principal.serialize(value);
	}

	@Override
	public V deserialize(DynamicInstance instance, Object value) {
		return principal.deserialize(instance, value);
	}
}
