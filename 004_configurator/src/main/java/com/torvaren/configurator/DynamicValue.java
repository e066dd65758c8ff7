package com.torvaren.configurator;

import com.torvaren.configurator.attribute.AbstractAttribute;

import java.io.Serializable;

import org.configurator.Value;

/**
 * Value of an attribute of a dynamic instance.
 *
 * @see Value
 */
public final class DynamicValue<V> implements Value<V>, Serializable {

	/**
	 * All fields are transient. Instance serialization goes through serialize() and deserialize()
	 * instead.
	 */
	protected transient V object = null;
	protected transient AbstractAttribute<V> attribute;
	protected transient DynamicInstance instance;

	public DynamicValue(AbstractAttribute<V> attribute,
			DynamicInstance instance) {
		this.attribute = attribute;
		this.instance = instance;
	}

	public DynamicValue(AbstractAttribute<V> attribute,
			DynamicInstance instance, V object) {
		this(attribute, instance);
		wrap(object);
	}

	public V get() {
		return attribute.get(object);
	}

	public Object unwrap() {
		return attribute.unwrap(instance, object);
	}

	public void set(V object) {
		if (this.object == object) { // same reference, including both null
			return;
		}

		// The owning instance is marked updated only when the new value differs by equals. The
		// stored object is whatever attribute.set returns.
		if (this.object == null || !this.object.equals(object)) {
			instance.setUpdated(true);
		}
		this.object = attribute.set(this.object, object);
	}

	public void wrap(V object) {
		if (this.object == object) { // same reference, including both null
			return;
		}

		// Unlike set, wrap never marks the instance as updated.
		this.object = attribute.wrap(instance, object);
	}

    /**
     * @return The hash code of the value, or 0 if the value is null.
     */
    @Override
    public int hashCode() {
        return object == null ? 0 : object.hashCode();
    }

	/**
	 * Compares the current object with the specified object. The Values are
	 * equal if their attributes and corresponding objects are equal.
	 * 
	 * @param other
	 *            The object to be compared with the current object.
	 * @return <code>true</code> if the objects are the same, <code>false</code>
	 *         otherwise.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof DynamicValue)) {
			return false;
		}

        if (other == this) {
			return true;
		}

		DynamicValue value = (DynamicValue) other;

		// do not use instance equal methods
		return attribute.equals(value.attribute)
				&& (object == null ? value.object == null : object
				.equals(value.object));
	}

    /**
     * Casts the generic type value to String.
     *
     * @return The string representation of the value.
     */
    @Override
    public String toString() {
	    return object == null ? "null" : object.toString();
    }
    
    public AbstractAttribute<V> getAttribute() { return attribute; }

    Object serialize() { return attribute.serialize(object); }

    void deserialize(Object object) { this.object = attribute.deserialize(instance, object); }
}
