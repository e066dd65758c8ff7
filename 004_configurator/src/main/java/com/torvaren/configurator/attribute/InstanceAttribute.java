/*
 * Models a single-reference attribute whose value is another Instance; its target type is looked
 * up by name in AbstractType.TYPES, from either a to-one mapping or a component mapping. New
 * values start empty, and query parameters are bound with a many-to-one type. A
 * MultipleInstanceAttribute can register itself as this attribute's dependent, after which
 * serialize drops the value.
 */
package com.torvaren.configurator.attribute;

import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicInstance;
import com.torvaren.configurator.DynamicValue;

import org.configurator.Instance;
import org.hibernate.Query;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.ToOne;
import org.hibernate.type.TypeFactory;

public class InstanceAttribute extends ObjectValueAttribute<Instance> {

	private MultipleInstanceAttribute dependent = null;
	protected final AbstractType valueType;

	public InstanceAttribute(int mappedIndex, AbstractType mappedClassType,
			Property mappedProperty, ToOne mappedValue) {
		super(mappedIndex, mappedClassType, mappedProperty, Instance.class);

		valueType = AbstractType.TYPES.get((mappedValue)
				.getReferencedEntityName());
	}

	public InstanceAttribute(int mappedIndex, AbstractType mappedClassType,
			Property mappedProperty, Component mappedValue) {
		super(mappedIndex, mappedClassType, mappedProperty, Instance.class);

		valueType = AbstractType.TYPES.get((mappedValue).getComponentClassName());
	}

	@Override
	public DynamicValue<Instance> create(DynamicInstance instance) {
		return new DynamicValue<Instance>(this, instance);
	}

	@Override
	public boolean isMultiple() {
		return false;
	}

	@Override
	public boolean isInstance() {
		return true;
	}

	@Override
	public AbstractType getValueType() {
		return valueType;
	}

	public void setOwner(DynamicInstance item, DynamicInstance owner) {
		getValue(item).set(owner);
	}

	/**
	 * An empty target is given the source's instance; otherwise the source is copied into the
	 * instance the target already holds.
	 */
	@Override
	public void copy(Instance target, DynamicValue<Instance> sourceValue) {
		DynamicValue<Instance> targetValue = this.getValue(target);
		Instance targetInstance = targetValue.get();
		if (targetInstance == null) {
			targetValue.set(sourceValue.get());
		} else {
			targetInstance.copy(sourceValue.get());
		}
	}

	@Override
	public void setParameter(Query query, Instance instance) {
		query.setParameter(getParameterName(), getValue(instance).get(),
				TypeFactory.manyToOne(valueType.getName()));
	}

	public MultipleInstanceAttribute getDependentAttribute() {
		return dependent;
	}

	public void setDependentAttribute(MultipleInstanceAttribute dependent) {
		this.dependent = dependent;
	}

	/**
	 * Returns null once a collection attribute has registered this one as its back-reference, so
	 * the link is left out of the serialized form; otherwise the instance is returned as is.
	 */
	public Object serialize(Instance value) {
		return (dependent != null ? null : value);
	}
}
