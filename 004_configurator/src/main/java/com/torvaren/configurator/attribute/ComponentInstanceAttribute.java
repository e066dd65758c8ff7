package com.torvaren.configurator.attribute;

import com.torvaren.configurator.AbstractInstance;
import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicComponentType;
import com.torvaren.configurator.DynamicInstance;
import com.torvaren.configurator.DynamicValue;
import com.torvaren.configurator.util.TypeHelper;

import java.util.Collection;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.Property;

/**
 * Attribute whose value is an embedded component instance. The value is created together with its
 * owner and can never be replaced through set.
 */
public class ComponentInstanceAttribute extends InstanceAttribute implements
		ComponentAttribute {

	protected final DynamicComponentType componentType;

	public ComponentInstanceAttribute(int mappedIndex,
			AbstractType mappedClassType, Property mappedProperty,
			Component mappedComponent) {
		super(mappedIndex, mappedClassType, mappedProperty, mappedComponent);
		// The component mapping's tuplizer must be a DynamicComponentType.
		componentType = DynamicComponentType.of(mappedComponent);
	}

	public void beforeBuild() {
		super.beforeBuild();

	}

	public void afterBuild() {
		super.afterBuild();
		// Links every nested attribute to this component, so their value lookups and parameter
		// names route through it. Because setComponent keeps the first owner, any earlier link
		// stays in place.
		for (AbstractAttribute attribute : componentType.getAttributes()) {
			attribute.setComponent(this);
		}
	}

	public boolean isComponent() {
		return true;
	}

	public DynamicComponentType getComponentType() {
		return componentType;
	}

	public AbstractAttribute[] getAttributes() {
		return componentType.getAttributes();
	}

	public AbstractAttribute getAttribute(String name) {
		return TypeHelper.findAttribute(name, componentType);
	}

	/**
	 * Get component attribute by name. Check if the atrribute has expected
	 * class.
	 * 
	 * @param <T>
	 * @param attributeClass
	 *            expected attribute class
	 * @param name
	 *            attribute name
	 * @return attribute
	 * @throws IllegalArgumentException
	 *             in case when attribute doesn't comply with expected class.
	 */
	public <T> AbstractAttribute<T> getAttribute(Class<T> attributeClass,
			String name) {
		AbstractAttribute<T> a = TypeHelper.findAttribute(name,
				componentType);
		// A null attributeClass skips the value class check.
		if (attributeClass != null
				&& !attributeClass.isAssignableFrom(a.getValueClass()))
			throw new IllegalArgumentException("Attribute '" + name
					+ "' doesn't comply with value class: " + attributeClass);
		return a;
	}

	/**
	 * Get multiple component attribute by name. Check if the atrribute has
	 * expected class.
	 * 
	 * @param <T>
	 * @param attributeClass
	 *            expected attribute class
	 * @param name
	 *            attribute name
	 * @return attribute
	 * @throws IllegalArgumentException
	 *             in case when attribute doesn't comply with expected class.
	 */
	public <T> AbstractAttribute<Collection<T>> getMultipleAttribute(
			Class<T> attributeClass, String name) {
		AbstractAttribute<Collection<T>> a = TypeHelper.findAttribute(name,
				componentType);
		if (attributeClass != null
				&& !attributeClass.isAssignableFrom(a.getValueClass()))
			throw new IllegalArgumentException("Attribute '" + name
					+ "' doesn't comply with value class: " + attributeClass);
		return a;
	}

	public DynamicValue<Instance> create(DynamicInstance instance) {
		// Each new owner gets a fresh component instance, so the value is present from creation.
		return new DynamicValue<Instance>(this, instance,
				componentType.instantiate());
	}

	/**
	 * Hibernate reads a component whose columns are all empty as null, so it is given null for an
	 * empty one: otherwise every loaded owner of an empty component would count as changed.
	 */
	@Override
	public Instance unwrap(DynamicInstance instance, Instance value) {
		if (value != null) {
			for (Object v : componentType.getPropertyValues(value)) {
				if (v != null) {
					return value;
				}
			}
		}
		return null;
	}

		public Instance wrap(DynamicInstance instance, Instance newValue) {
		if (newValue == null) {
			newValue = componentType.instantiate();
		}
		((AbstractInstance) newValue).setParentInstance(instance);
		return newValue;
	}

	public Instance set(Instance oldValue, Instance newValue) {
		throw new IllegalArgumentException(
				"Component attribute cannot be changed.");
	}

	public Type getBasisType() {
		return componentType.getBasisType();
	}

	@Override
	public Instance deserialize(DynamicInstance instance, Object value) {
		((AbstractInstance) value).setParentInstance(instance);
		return (Instance) value;
	}
}
