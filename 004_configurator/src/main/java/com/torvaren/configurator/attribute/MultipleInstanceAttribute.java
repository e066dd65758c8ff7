/*
 * Models a one-to-many collection of Instances whose elements point back to their owner through a
 * reference attribute on the element type. The constructor records the name of the collection
 * key's first column. afterBuild then finds the element type's Instance attribute with that name
 * and registers this collection as its dependent; this must happen before any element is added.
 * Collections are wrapped so that adding an element sets its back-reference to the owner, and
 * removing an element deletes it.
 */
package com.torvaren.configurator.attribute;

import com.torvaren.configurator.AbstractInstance;
import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicInstance;
import com.torvaren.configurator.util.TypeHelper;

import java.io.Serializable;

import org.configurator.Instance;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.OneToMany;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.ToOne;

public class MultipleInstanceAttribute extends MultipleValueAttribute<Instance> {

	private class CollectionInstanceWrapper extends CollectionWrapper
			implements Serializable {

		private final DynamicInstance owner;

		public CollectionInstanceWrapper(DynamicInstance ownerInstance) {
			super();
			this.owner = ownerInstance;
		}

		public CollectionInstanceWrapper(DynamicInstance ownerInstance,
				java.util.Collection<Instance> collection) {
			super(collection);
			this.owner = ownerInstance;
		}

		/**
		 * The element's reference slot is found by primaryKey's index, so afterBuild must already
		 * have resolved primaryKey; a null element throws on the cast call.
		 */
		@Override
		public boolean add(Instance o) {
			((AbstractInstance) o)
					.getValueByIndex(primaryKey.getIndex()).set(owner);
			return super.add(o);
		}

		/**
		 * Null or non-Instance arguments return false and change nothing; an Instance is deleted
		 * before removal is attempted, even if it is not a member.
		 */
		@Override
		public boolean remove(Object o) {
			if (o != null && o instanceof Instance) {
				((Instance) o).delete();
				return super.remove(o);
			} else {
				return false;
			}
		}
	}

	private final AbstractType valueType;
	private final String primaryKeyName;
	private InstanceAttribute primaryKey = null;

	public MultipleInstanceAttribute(int mappedIndex,
			AbstractType mappedClassType, Property mappedProperty,
			OneToMany mappedValue) {

		super(mappedIndex, mappedClassType, mappedProperty, Instance.class);

		this.valueType = AbstractType.TYPES
				.get((mappedValue).getReferencedEntityName());

		// Only the first key column is read, so a multi-column key contributes just its first
		// column's name.
		Column key = (Column) ((Collection) mappedProperty.getValue()).getKey()
				.getColumnIterator().next();
		this.primaryKeyName = key.getName();
	}

	public MultipleInstanceAttribute(int mappedIndex,
			AbstractType mappedClassType, Property mappedProperty,
			ToOne mappedValue) {

		super(mappedIndex, mappedClassType, mappedProperty, Instance.class);

		this.valueType = AbstractType.TYPES
				.get((mappedValue).getReferencedEntityName());

		Column key = (Column) ((Collection) mappedProperty.getValue()).getKey()
				.getColumnIterator().next();
		this.primaryKeyName = key.getName();
	}

	public void afterBuild() {
		super.afterBuild();

		// If no matching attribute is found, primaryKey stays null and nothing is registered.
		if (this.primaryKeyName != null) {
			this.primaryKey = (InstanceAttribute) TypeHelper.findAttribute(
					Instance.class, this.primaryKeyName, this.valueType);
			if (this.primaryKey != null) {
				this.primaryKey.setDependentAttribute(this);
			}
		}
	}

	@Override
	public AbstractType getValueType() {
		return valueType;
	}

	/**
	 * A collection that is already wrapped is returned unchanged, so a value is never wrapped
	 * twice; any other collection is wrapped with the given owner.
	 */
	public java.util.Collection<Instance> wrap(DynamicInstance instance,
			java.util.Collection<Instance> newValues) {
		if (newValues == null) {
			return null;
		} else if (CollectionInstanceWrapper.class.isAssignableFrom(newValues
				.getClass())) {
			return newValues;
		} else {
			return new CollectionInstanceWrapper(instance, newValues);
		}
	}

	public AbstractAttribute getPrimaryKey() {
		return primaryKey;
	}

	@Override
	public java.util.Collection<Instance> deserialize(
			DynamicInstance instance, Object value) {
		if (instance == null || value == null) {
			return null;
		}

		Object[] values = (Object[]) value;

		CollectionInstanceWrapper c = new CollectionInstanceWrapper(
				instance);

		// Each element goes through add, so deserializing also sets every element's back-reference
		// to the owner.
		for (Object o : values) {
			c.add((Instance) o);
		}

		return c;
	}

}
