/*
 * Base for configurator instances whose property reads and writes are all passed to their
 * AbstractType, which owns the attributes; the instance itself keeps only an id, its type and an
 * updated flag. Identity rests on the id: once an id is set, two instances are equal when they
 * share the root type name and the id, and the hash switches from identity to the id's hash. The
 * updated flag is pushed up through getParent, so marking a nested instance marks its ancestors
 * too.
 */
package com.torvaren.configurator;

import java.io.Serializable;

import org.configurator.Instance;
import org.hibernate.persister.entity.EntityPersister;

public abstract class AbstractInstance
	implements Instance, Serializable {

	/**
	 * All three fields are transient, so after Java deserialization updated is false and id and
	 * type are null.
	 */
	private transient boolean updated = false;

	protected transient Long id;
	protected transient AbstractType type;

	public AbstractInstance(AbstractType type, Long id) {
		this.type = type;
		this.id = id;
	}

	public abstract void setParentInstance(AbstractInstance parent);

	public abstract Instance clone();
	public abstract DynamicValue getValueByIndex(int index);
	public abstract AbstractInstance getParent();

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public final int hashCode() {
		// Until an id is set the identity hash is used, so the hash of an instance changes when
		// set gives it an id.
		if(id == null) {
			return super.hashCode();
		}
		return id.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public final boolean equals(Object object) {
		if(object == null || !(object instanceof AbstractInstance)) {
			return false;
		} else if(this == object) {
			return true;
		} else if(id == null) {
			return false;
		}

		AbstractInstance instance = (AbstractInstance)object;

		// Root type names are compared, so a subtype instance and a supertype instance with the
		// same id are equal, while id 5 in two unrelated hierarchies is not.
		if(!getRootName().equals(instance.getRootName())) {
			return false;
		}

		return id.equals(instance.id());
    }
	
	public final void set(Long id) {
		this.id = id;
	}

	public final boolean isUpdated() {
		return updated;
	}

	/**
	 * Marks this instance and all its parents as updated or not.
	 */
	public void setUpdated(boolean is) {
		// Recursion reaches the ancestors before this flag is written, and clearing with false
		// clears every ancestor as well.
		if(getParent() != null) {
			getParent().setUpdated(is);
		}

		updated = is;
	}

	public final Long getId() {
		return id();
	}

	public AbstractType getType() {
		return type;
	}

	public final EntityPersister getPersister() {
		return getType().getEntityPersister();
	}

	public final String getName() {
		return getType().getName();
	}

	public final String getRootName() {
		return type.getRootType().getName();
	}

	public final Long id() {
		return id;
	}

	public final Object getValue(String name) {
		return getType().getPropertyValue(this, name);
	}

	public final Object getValue(int index) {
		return getType().getPropertyValue(this, index);
	}

	public final void setValue(String name, Object value) {
		getType().setPropertyValue(this, name, value);
	}

	public final void setValue(int index, Object value) {
		getType().setPropertyValue(this, index, value);
	}

	public final void setValues(Object[] values) {
		getType().setPropertyValues(this, values);
	}

	/**
	 * Any id that is not a Long fails the cast with a ClassCastException.
	 */
	public final void setId(Serializable id) {
		set((Long)id);
	}

	public final String toString() {
		// Prints for example "Order (id=?)" before an id is assigned and "Order (id=7)" after.
		return getName() + " (id=" + (id == null ? "?" : id) + ')';
	}
}
