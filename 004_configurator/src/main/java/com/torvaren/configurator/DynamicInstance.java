package com.torvaren.configurator;

import com.torvaren.configurator.attribute.AbstractAttribute;
import com.torvaren.configurator.context.SessionContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.configurator.Attribute;
import org.configurator.ConfiguratorException;
import org.configurator.Instance;
import org.configurator.Value;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.SessionImplementor;

/**
 * parent is transient like values, but writeObject and readObject handle it explicitly.
 */
public final class DynamicInstance extends AbstractInstance {

	private transient DynamicValue[] values;
	private transient AbstractInstance parent = null;

	/**
	 * Creates an instance without a type and values.
	 */
	DynamicInstance() {
		super(null, null);
		values = null;
	}

	/**
	 * The Instance constructor.
	 *
	 * @param type The type of a new instance.
	 */
	public DynamicInstance(final AbstractType type) {
		super(type, null);

		// values[i] is paired with the attribute at index i. readObject relies on this through
		// attr.getIndex().
		AbstractAttribute[] attributes = type.getBasisAttributes();

		values = new DynamicValue[attributes.length];
		for (int i = 0; i < values.length; ++i) {
			values[i] = attributes[i].create(this);
		}

	}

	/**
	 * @return true
	 */
	public final boolean isInitialized() { return true; }

	/**
	 * The Instance constructor.
	 *
	 * @param type The type of a new instance.
	 * @param parent A parent component.
	 */
	public DynamicInstance(final AbstractType type, final DynamicInstance parent) {
		this(type);
        this.parent = parent;
	}

	@Override
	public AbstractInstance getParent() { return parent; }

	@Override
	public void setParentInstance(AbstractInstance parent) {
		this.parent = parent;
	}

	public String[] getAnnotation(String name) {
		return type.getAnnotation(name);
	}

	public String[] getAnnotation(String name, boolean object) {
		return type.getAnnotation(name, object);
	}

    /**
     * Gets a value of attribute.
     *
     * @param <V> Value Class
	 * @param attribute Attribute.
     * @return Attribute value.
     */
    public <V> Value<V> getValue(Attribute<V> attribute) {
		if (attribute == null) { throw new NullPointerException(); }

        return attribute.getValue(this);
    }

    /**
     * Stores state of the instance to persistence store.
     */
    public void store() {
		// This does nothing without a type or when nothing has changed. Abstract and component
		// instances cannot be stored on their own.
		if (type == null || !isUpdated()) { return; }

		if (type.isAbstract()) {
			throw new ConfiguratorException("The instance of abstract type cannot be stored.");
		}
		if (type.isComponent()) {
			throw new ConfiguratorException("The instance of component type cannot be stored.");
		}

		release((SessionImplementor) SessionContext.getSession());
		SessionContext.getSession().saveOrUpdate(getName(), this);
    }

	/**
	 * Stock Hibernate 3.1 leaves the collections of a cleared session bound to it, and then would
	 * not attach them again: a collection the session doesn't know is released first.
	 */
	private void release(SessionImplementor session) {
		for (DynamicValue value : values) {
			Object collection = value.unwrap();
			if (collection instanceof PersistentCollection
					&& session.getPersistenceContext().getCollectionEntry((PersistentCollection) collection) == null) {
				((PersistentCollection) collection).unsetSession(session);
				// the elements that the store cascades to are released the same way
				if (((PersistentCollection) collection).wasInitialized()) {
					for (Object element : (java.util.Collection<?>) collection) {
						if (element instanceof DynamicInstance) {
							((DynamicInstance) element).release(session);
						}
					}
				}
			}
		}
	}

	@Override
	public Instance clone() {
	    return this;
	}

    public void copy(Instance instance) {

        // The two types are compatible when either one extends the other.
        if (type.isExtenderType(instance.getType())
        || instance.getType().isExtenderType(type)) {

            type.copy(this, instance);
            return;
        }

        throw new IllegalArgumentException("The source instance type '"
            + instance.getType()
            + "' is not compatible with target type: "
			+ type);

    }

    /**
     * Deletes the instance from the persistence store.
     */
    public void delete() {
        if (type != null) {
			SessionContext.getSession().delete(this);
		}
    }

	/**
	 * Gets value by index.
	 *
	 * @param index A index of value position.
	 * @return DynamicValue.
	 * @see DynamicValue
	 */
	@Override
	public DynamicValue getValueByIndex(final int index) {
		if (index >= values.length) { throw new IllegalArgumentException(); }
		// Index -1 stands for the id. Each call builds a new value around the current id.
		if (index == -1) {
			return new DynamicValue<>(type.getIdAttribute(), this, id);
		}

		return values[index];
	}

	public DynamicValue[] getValues() { return values; }

	private void writeObject(ObjectOutputStream out) throws IOException {

	    if (this == AbstractType.EMPTY) { return; }
	    
	    // Stream order is type name, id, then an array of {attribute name, serialized value}
	    // pairs, then parent. readObject must read in the same order. Values that serialize to
	    // null are left out.
	    out.writeObject(type.getName());
	    out.writeObject(id);
		List<Object[]> attributes = new ArrayList<Object[]>(values.length);
		for (int i = 0; i < values.length; ++i) {
			AbstractAttribute attr = values[i].getAttribute();
		    Object value = values[i].serialize();
		    if (value != null) {
		        attributes.add(new Object[] {attr.getName(), value});
		    }
		}

		out.writeObject(attributes.toArray(new Object[0][]));
		out.writeObject(parent);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String typeName = (String) in.readObject();
		type = AbstractType.TYPES.get(typeName);
		// For an unknown type name, the three remaining objects are still read so the stream stays
		// aligned. The instance is then left without values.
		if (type == null) {
			in.readObject();
			in.readObject();
			in.readObject();
			return;
		}

		AbstractAttribute[] attributes = type.getBasisAttributes();
		id = (Long) in.readObject();
        values = new DynamicValue[attributes.length];
        Object[][] serAttributes = (Object[][]) in.readObject();
	    for (int i = 0; i < serAttributes.length; i++) {
        	if (serAttributes[i] == null) { continue; }
	        String name = (String) serAttributes[i][0];
	        // Values are matched by name. Attributes that no longer exist are skipped, and any not
	        // found in the stream get an empty value below.
	        AbstractAttribute attr = type.getAttribute(name);
	        if (attr == null) { continue; }
	        int index = attr.getIndex();
            values[index] = new DynamicValue(attr, this);
            values[index].deserialize(serAttributes[i][1]);
        }

		for (int i = 0; i < values.length; i++) {
	        if (values[i] == null) {
                values[i] = new DynamicValue(attributes[i], this);
	        }
	    }

		parent = (AbstractInstance) in.readObject();
		// A deserialized instance is always marked as updated.
		setUpdated(true);
	}


}
