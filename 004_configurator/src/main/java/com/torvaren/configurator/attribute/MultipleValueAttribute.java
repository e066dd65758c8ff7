package com.torvaren.configurator.attribute;

import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicInstance;
import com.torvaren.configurator.DynamicValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.Set;

/**
 * Attribute holding a collection of values. The instance keeps the collection in a wrapper, so the
 * collection that Hibernate sets stays the one it gets back.
 */
public class MultipleValueAttribute<V> extends AbstractAttribute<Collection<V>> {

	/**
	 * Collection of an instance's values. Adding and removing go through add and remove, so
	 * subclasses can keep the elements in line with their owner.
	 */
	public class CollectionWrapper implements Collection<V>, Serializable {

		protected final Collection<V> collection;

		public CollectionWrapper() {
			this.collection = newCollection();
		}

		public CollectionWrapper(Collection<V> collection) {
			this.collection = collection;
		}

		public boolean add(V o) {
			return collection.add(o);
		}

		public boolean remove(Object o) {
			return collection.remove(o);
		}

		public boolean addAll(Collection<? extends V> c) {
			boolean changed = false;
			for (V o : c) {
				changed |= add(o);
			}
			return changed;
		}

		public boolean removeAll(Collection<?> c) {
			boolean changed = false;
			for (Object o : c) {
				changed |= remove(o);
			}
			return changed;
		}

		public boolean retainAll(Collection<?> c) {
			boolean changed = false;
			for (Object o : collection.toArray()) {
				if (!c.contains(o)) {
					changed |= remove(o);
				}
			}
			return changed;
		}

		public void clear() {
			collection.clear();
		}

		public boolean contains(Object o) {
			return collection.contains(o);
		}

		public boolean containsAll(Collection<?> c) {
			return collection.containsAll(c);
		}

		public boolean isEmpty() {
			return collection.isEmpty();
		}

		public Iterator<V> iterator() {
			return collection.iterator();
		}

		public int size() {
			return collection.size();
		}

		public Object[] toArray() {
			return collection.toArray();
		}

		public <T> T[] toArray(T[] a) {
			return collection.toArray(a);
		}

		@Override
		public String toString() {
			return collection.toString();
		}
	}

	/**
	 * The mapping keeps the values in a set rather than a bag or list.
	 */
	private final boolean set;

	public MultipleValueAttribute(int index, AbstractType classType, Property property, Class valueClass) {
		super(index, classType, property, valueClass);
		this.set = property.getValue() instanceof Set;
	}

	@Override
	public void afterBuild() {
	}

	@Override
	public Type getValueType() {
		return null;
	}

	public boolean isMultiple() {
		return true;
	}

	/**
	 * A new instance starts with an empty collection.
	 */
	@Override
	public DynamicValue<Collection<V>> create(DynamicInstance instance) {
		return new DynamicValue<Collection<V>>(this, instance, newCollection());
	}

	private Collection<V> newCollection() {
		return set ? new HashSet<V>() : new ArrayList<V>();
	}

	/**
	 * The source values are added to the target's collection.
	 */
	@Override
	public void copy(Instance target, DynamicValue<Collection<V>> sourceValue) {
		Collection<V> source = sourceValue.get();
		Collection<V> values = getValue(target).get();
		if (source != null && values != null && source != values) {
			values.addAll(new ArrayList<V>(source));
		}
	}

	/**
	 * The current collection is kept and brought to the new values, so elements that are left out
	 * go through remove.
	 */
	@Override
	public Collection<V> set(Collection<V> oldValue, Collection<V> newValue) {
		if (oldValue == null || newValue == null) {
			return newValue;
		}
		for (Object o : oldValue.toArray()) {
			if (!newValue.contains(o)) {
				oldValue.remove(o);
			}
		}
		for (V o : newValue) {
			if (!oldValue.contains(o)) {
				oldValue.add(o);
			}
		}
		return oldValue;
	}

	@Override
	public Collection<V> wrap(DynamicInstance instance, Collection<V> newValue) {
		if (newValue == null || newValue instanceof MultipleValueAttribute.CollectionWrapper) {
			return newValue;
		}
		return new CollectionWrapper(newValue);
	}

	@Override
	public Collection<V> get(Collection<V> value) {
		return value;
	}

	/**
	 * Hibernate gets the wrapped collection.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<V> unwrap(DynamicInstance instance, Collection<V> value) {
		return value instanceof MultipleValueAttribute.CollectionWrapper
			? ((CollectionWrapper) value).collection : value;
	}

	@Override
	public Object serialize(Collection<V> value) {
		return value == null ? null : value.toArray();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<V> deserialize(DynamicInstance instance, Object value) {
		return value == null ? null : new CollectionWrapper(new ArrayList<V>((Collection<V>) Arrays.asList((Object[]) value)));
	}
}
