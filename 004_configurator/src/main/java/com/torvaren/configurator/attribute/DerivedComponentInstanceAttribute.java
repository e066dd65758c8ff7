/*
 * Builds a component attribute whose members are checked against same-named attributes of the
 * component's value type and then wrapped around them. After the base build step, each member that
 * is not removed must find a complying basis attribute, or mapping fails. Unlike its parent, this
 * attribute accepts a whole new value through set.
 */
package com.torvaren.configurator.attribute;

import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicInstance;
import com.torvaren.configurator.DynamicValue;
import com.torvaren.configurator.util.TypeHelper;

import org.configurator.Instance;
import org.hibernate.MappingException;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.Property;

/**
 * Implementation of derived component attribute.
 */
public final class DerivedComponentInstanceAttribute extends ComponentInstanceAttribute {


	public DerivedComponentInstanceAttribute(int index, AbstractType classType,
			Property property, Component component) {
		super(index, classType, property, component);
	}
	
	@Override
	public void afterBuild() {
		super.afterBuild();
		
		AbstractAttribute[] attributes = getComponentType().getAttributes();
		
		// This runs after super.afterBuild, so setComponent has already been called on the
		// original members before they are replaced by proxies. Removed members are left
		// unwrapped.
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].isRemoved()) {
				continue;
			}
			
			AbstractAttribute basisAttribute = getValueType().getAttribute(attributes[i].getName());
			if (basisAttribute==null || !TypeHelper.complies(basisAttribute, attributes[i])) {
				throw new MappingException("Derived component attribute '"+attributes[i].getName()
											+"' in class " + classType + " doesn't have corresponding attribute in basis class "
											+getValueType().getName());
			}
			
			attributes[i] = new ProxyValueAttribute(attributes[i], basisAttribute);
		}
	}
	
	@Override
	public DynamicValue<Instance> create(DynamicInstance instance) {
		return new DynamicValue<Instance>(this, instance, componentType.instantiate());
	}
	
	public AbstractAttribute[] getBasisAttributes() {
		return getValueType().getAttributes();
	}

	/**
	 * The parent refuses any change, but here a value that passes check replaces the old one, and
	 * the old value is ignored.
	 */
	@Override
	public Instance set(Instance oldValue, Instance newValue) {
		check(newValue);
		return newValue;
	}
}
