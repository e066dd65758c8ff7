/*
 * Gives a Hibernate component mapping a type in the configurator's model and acts as its tuplizer,
 * so component values are held as DynamicInstance objects. Every tuplizer built for one Component
 * mapping shares a single attribute array, and instances are always created through the first one
 * registered in BUILT, which of() also returns. Once all entity types are registered by name,
 * afterBuild resolves the owning entity type and, when the mapping names a component class, a
 * basis type whose attribute layout instances then use. Questions about parents, instances and
 * defaults are answered through the owner.
 */
package com.torvaren.configurator;

import com.torvaren.configurator.attribute.AbstractAttribute;
import com.torvaren.configurator.util.TypeHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.ComponentType;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.MetaAttribute;
import org.hibernate.mapping.Property;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.tuple.ComponentTuplizer;

public final class DynamicComponentType extends AbstractPredictableType
	implements ComponentTuplizer, ComponentType {

	private final Component component;
	/**
	 * Both are set by afterBuild and are null before it; basisType stays null when the mapping
	 * names no component class.
	 */
	private DynamicType basisType = null;
	private AbstractType ownerType = null;

	/**
	 * Stock Hibernate builds a new tuplizer each time a component mapping gives its type. The first
	 * one built for a mapping is the one the type model uses; the others share its attributes and
	 * create their instances through it.
	 */
	private static final Map<Component, DynamicComponentType> BUILT =
		new IdentityHashMap<Component, DynamicComponentType>();

	/**
	 * The first instance registered for this mapping, possibly this one.
	 */
	private final DynamicComponentType built;

	public DynamicComponentType(final Component component) {
		// attributesOf runs before this object goes into BUILT, so a later tuplizer for the same
		// mapping receives the first one's array itself; a first one gets a new array sized by the
		// property count, e.g. 3 slots for three properties.
		super(null, attributesOf(component));
		this.component = component;
		if (!BUILT.containsKey(component)) {
			BUILT.put(component, this);
		}
		this.built = BUILT.get(component);
	}

	private static AbstractAttribute<?>[] attributesOf(final Component component) {
		return BUILT.containsKey(component) ? BUILT.get(component).attributes
			: new AbstractAttribute<?>[component.getPropertySpan()];
	}

	/**
	 * The component type that the type model uses for a component mapping.
	 */
	public static synchronized DynamicComponentType of(final Component component) {
		// Asking the mapping for its type is what constructs and registers a tuplizer; if none is
		// registered, null is returned.
		if (!BUILT.containsKey(component)) {
			component.getType();
		}
		return BUILT.get(component);
	}

	@Override
	public boolean hasExtenderTypes() {
		return false;
	}

	@Override
	public void afterBuild() {
		// Owner and basis are found by name in TYPES, so every DynamicType must already be
		// constructed, because construction registers it; a missing owner or an unknown basis name
		// fails with MappingException.
		ownerType = TYPES.get(component.getOwner().getEntityName());
		if (ownerType == null) {
			throw new MappingException(
				"Component type '" + this + "' has a incorrect parent type.");
		}
		if (component.getComponentClassName() != null) {
			basisType = TYPES.get(component.getComponentClassName());
			if (basisType == null) {
				throw new MappingException(
					"The component type '" + this		
					+ "' has incorrect component type name: "
					+ component.getComponentClassName());
			} 
		}
		super.afterBuild();
	}

	@Override
	public EntityPersister getEntityPersister() { return null; }

	@Override
	protected AbstractAttribute[] getBasisAttributes() {
		// DynamicInstance sizes and fills its values from this array, so a component with a basis
		// type stores that type's attributes rather than its own.
		return basisType == null ? attributes : basisType.attributes;
	}

	public DynamicType getBasisType() { return basisType; }

	/**
	 * @return true.
	 */
	public boolean isComponent() { return true; }

	/**
	 * @return an empty array.
	 */
	@Override
	public AbstractAttribute[] getSuperAttributes() {
		return new AbstractAttribute[0];
	}

	@Override
	public boolean isParentType(Type type) {
		// For a component owned by Order, a type counts as parent if it is Order, extends Order or
		// is extended by it, or is a parent of Order in turn.
		if (ownerType == type)  {
			return true;
		}
		
		if (type.isExtenderType(ownerType)
		|| ownerType.isExtenderType(type)) {
		    return true;
		}
		
		return ownerType.isParentType(type);
	}

	@Override
	public List<Property> getProperties() {
		return TypeHelper.toList(component.getPropertyIterator());
	}

	/**
	 * @return null
	 */
	@Override
	public Column getDiscriminatorColumn() { return null; }

	/**
	 * @return a parent type of this component.
	 * @see getParentTypeName()
	 */
	public AbstractType getParentType() { return ownerType; }


	public String getComponentName() { return component.getNodeName(); }

	public String getParentTypeName() { return component.getOwner().getEntityName(); }

	public String getBasisTypeName() { return component.getComponentClassName(); }

	public Object getParent(Object instance) {
		return ((AbstractInstance) instance).getParent();
	}

	public Instance getParent(final Instance instance) {
		return ((AbstractInstance) instance).getParent();
	}

	public boolean hasParentProperty() { return true; }

	public boolean isMethodOf(Method method) { return false; }

	public void setParent(Object instance, Object parent, SessionFactoryImplementor sfi) {
		((AbstractInstance) instance).setParentInstance((AbstractInstance) parent);
	}

	public Object createProxy(Serializable id, SessionImplementor session)
			throws HibernateException {
		return null;
	}

	/**
	 * @return false.
	 */
	public boolean hasProxy() { return false; }

	public boolean isInstance(Object object) {
		if (object == null || !(object instanceof Instance)) {
			return false;
		} 

		if (this == object) {
			return true;
		} 
			
		Type type = ((Instance) object).getType();
		return isExtenderType(type);
	}

	/**
	 * @return an empty array.
	 */
	@Override
	public AbstractType[] getExtenderTypes() { return new AbstractType[0]; }

	/**
	 * @return The attributes array of this component.
	 */
	@Override
	public AbstractAttribute[] getAttributes() { return attributes; }

	/**
	 * @return The parent type instances collection.
	 * @see getParentType()
	 */
	@Override
	public Collection<Instance> getInstances() {
		return getParentType().getInstances();
	}

	/**
	 * @return The basis type name, or an empty string if there is none.
	 * @see getBasisTypeName()
	 */
	public String getName() {
		return component.getComponentClassName() == null ? "" : component.getComponentClassName();
	}

	@Override
	public String toString() {
		// Example: owner Order, node address and basis Address give Order.address$Address; without
		// a basis the text ends in a bare $.
		return getParentTypeName() + '.' + getComponentName() + '$' + getName();
	}
	
	@Override
	public DynamicComponentType getSuperType() { return null; }

	/**
	 * @return The basis type instance.
	 * @see getBasisType()
	 */
	public Instance getTypeInstance() {
		if (basisType == null) { return null; }
		return basisType.getTypeInstance();
	}

	/**
	 * @return false.
	 */
	public boolean isAbstract() { return false; }
        
	@Override
	protected MetaAttribute getMetaAttribute(String attribute) {
	    return component.getMetaAttribute(attribute);
	}

	public boolean isExtenderType(Type type) {
		if (this == type) {
			return true;
		} 
			
		// Matching is by name only, so two components of different owners with the same basis type
		// accept each other's instances.
		if (getName().equals(type.getName())) {
			return true;
		}

		return false;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof DynamicComponentType)) {
			return false;
		} 

		if (this == object) {
			return true;
		}

		DynamicComponentType type = (DynamicComponentType) object;
		// Owner entity name, component node name and basis name must all agree; a null basis
		// matches only another null.
		if (getComponentName().equals(type.getComponentName())
		    && getParentTypeName().equals(type.getParentTypeName())
		    && (getBasisTypeName() == null
		        ? type.getBasisTypeName() == null
		        : getBasisTypeName().equals(type.getBasisTypeName()))) {
			return true;
		}

		return false;
	}

	@Override
	public final DynamicInstance instantiate() throws HibernateException {
		// Going through built means an instance made by any tuplizer of this mapping has the same
		// type.
		return new DynamicInstance(built);
	}

	@Override
	public void copy(Instance newInstance, Instance oldInstance) {
		// When exactly one side is a component, each attribute of this type takes the value of the
		// same-named attribute of the old instance's type, so copying an entity into a component
		// fills only the component's attribute names.
		if (isComponent() == oldInstance.getType().isComponent()) {
			super.copy(newInstance, oldInstance);
			return;
		}

		AbstractType type = (AbstractType) oldInstance.getType();
		for (AbstractAttribute newAttribute : getAttributes()) {
			AbstractAttribute<?> oldAttribute = type.getAttribute(newAttribute.getName()); 
			newAttribute.copy(newInstance, oldAttribute.getValue(oldInstance));
		}
	}

	@Override
	public Instance getDefaultInstance() { return ownerType.getDefaultInstance(); }
	
	public Object instantiate(int j, Object entity) throws HibernateException {
		// Requires afterBuild to have run; reads the owner's attribute at index j from the entity
		// instance and returns its content.
		if(ownerType == null) {
			throw new NullPointerException();
		}
		
		return ownerType.attributes[j].getValue((Instance)entity).get();
	}
}
