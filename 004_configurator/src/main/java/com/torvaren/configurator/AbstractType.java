/*
 * Base type that describes a mapped entity and also serves as its Hibernate tuplizer and
 * instantiator, so Hibernate reads, writes and creates DynamicInstance objects through it.
 * beforeBuild turns each mapped Property into an attribute at the same index, choosing its kind
 * from the Hibernate value and the static TYPES registry; afterBuild then finishes those
 * attributes and the component types collected along the way. beforeBuild has to run before
 * afterBuild or any property access, because the attribute slots start as null. Reads and writes
 * by index or by path go through the attributes and their DynamicValue wrappers, and new instances
 * start blank or as a copy of a lazily fetched default instance.
 */
package com.torvaren.configurator;

import com.torvaren.configurator.attribute.AbstractAttribute;
import com.torvaren.configurator.attribute.ComponentInstanceAttribute;
import com.torvaren.configurator.attribute.DependantValueAttribute;
import com.torvaren.configurator.attribute.DerivedComponentInstanceAttribute;
import com.torvaren.configurator.attribute.DiscriminatorValueAttribute;
import com.torvaren.configurator.attribute.IdValueAttribute;
import com.torvaren.configurator.attribute.InstanceAttribute;
import com.torvaren.configurator.attribute.MultipleInstanceAttribute;
import com.torvaren.configurator.attribute.MultipleValueAttribute;
import com.torvaren.configurator.attribute.ObjectValueAttribute;
import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.util.TypeHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.DependantValue;
import org.hibernate.mapping.MetaAttribute;
import org.hibernate.mapping.OneToMany;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.ToOne;
import org.hibernate.mapping.Value;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.tuple.EntityTuplizer;
import org.hibernate.tuple.Instantiator;

public abstract class AbstractType
	implements Type, EntityTuplizer, Instantiator, Serializable {

	private static final Logger log = Logger.getLogger(AbstractType.class);

	/**
	 * Registry of types by entity name, consulted by the createAttribute methods: a referenced
	 * entity that is not registered when beforeBuild runs is handled as a plain value instead of
	 * an instance attribute.
	 */
	final public static Map<String, DynamicType> TYPES = 
		new HashMap<String, DynamicType>();

	/**
	 * Marker meaning there is no default instance, so a null from getDefaultInstance is remembered
	 * and not asked for again.
	 */
	protected static final DynamicInstance EMPTY = new DynamicInstance();

	private final Long id;
	private final AbstractAttribute<Long> idAttribute;
	
	/**
	 * Filled lazily on the first newInstance or newInstanceWithoutDefaults call.
	 */
	private Instance defaultInstance = null;

	protected AbstractType superType = null;
	protected AbstractType rootType = null;

	protected final AbstractAttribute<?>[] attributes;
	protected final List<DynamicComponentType> components =
		new LinkedList<DynamicComponentType>();

	public AbstractType(final Long id, final int propertySpan) {
		this(id, new AbstractAttribute[propertySpan]);
	}

	/**
	 * Types built from the same mapping share one attribute array.
	 */
	protected AbstractType(final Long id, final AbstractAttribute<?>[] attributes) {
		this.id = id;
		this.idAttribute = new IdValueAttribute(this);
		this.attributes = attributes;
	}

	protected abstract MetaAttribute getMetaAttribute(String name);

	public abstract boolean isParentType(Type parent);
	public abstract List<Property> getProperties();
	public abstract Column getDiscriminatorColumn();
	public abstract Instance getDefaultInstance();

	public abstract boolean hasExtenderTypes();
	public abstract AbstractType[] getExtenderTypes();
	protected abstract AbstractAttribute[] getBasisAttributes();
	
	public abstract DynamicInstance instantiate() throws HibernateException;
	public abstract EntityPersister getEntityPersister();

	public Long id() {
		return id;
	}

	public final String[] getAnnotation(final String key) {
		return getAnnotation(key, false);
	}

	public final String[] getAnnotation(final String key, final boolean recursive) {
		MetaAttribute attribute = null;
		AbstractType thisType = this;
		List<String> values = new LinkedList<String>();

		// Walks up the super types. Without recursive it stops at the first type that has the key;
		// with recursive it gathers the values of this type and every super type, nearest first.
		// Example: a key defined only on the super type is still found in the non-recursive case.
		// With no match at all the method returns null, not an empty array.
		while((attribute == null || recursive) && thisType != null) {
			attribute = thisType.getMetaAttribute(key);
			if(attribute != null) {
				values.addAll(attribute.getValues());
			}
			thisType = thisType.getSuperType();
		}

		return values.size() == 0 ? null : values.toArray(new String[0]);
	}

	public final boolean isUpdated(final Object instance) {
		// Anything other than an AbstractInstance raises a RuntimeException without a message.
		if(!(instance instanceof AbstractInstance)) {
			throw new RuntimeException();
		} else {
			return ((AbstractInstance)instance).isUpdated();
		}
	}

	public void setUpdated(final Object instance, final boolean is) {
		((DynamicInstance)instance).setUpdated(is);
	}

	public AbstractAttribute<Long> getIdAttribute() {
		return idAttribute;
	}

	@SuppressWarnings("unchecked")
	public void beforeBuild() {
		List<Property> properties = getProperties();

		// Attribute i is built from property i, so getProperties must hold at least as many
		// entries as the attribute array. Each attribute's beforeBuild runs right after it is
		// created, and the component types get theirs only after every attribute exists.
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = createAttribute(i, properties.get(i));

			if(attributes[i].isComponent()) {
				components.add(((ComponentInstanceAttribute)attributes[i]).getComponentType());
			}

			attributes[i].beforeBuild();
		}

		for (DynamicComponentType component : components) {
			component.beforeBuild();
		}
	}

	/* (non-Javadoc)
	 * @see org.hibernate.tuple.EntityTuplizer#getEntityName(java.lang.Object)
	 */
	public String getEntityName(final Object bean) {
		return ((Instance)bean).getName();
	}

	public void afterBuild() {
		// Every slot must already be filled by beforeBuild, since the loop calls each attribute
		// directly.
		for (AbstractAttribute<?> attribute : attributes) {
			attribute.afterBuild();
		}

		for (DynamicComponentType component : components) {
			component.afterBuild();
		}
	}

	public AbstractType getSuperType() {
		return this.superType;
	}

	public AbstractType getRootType() {
		return this.rootType;
	}

	public List<DynamicComponentType> getComponentTypes() {
		return components;
	}

	@SuppressWarnings("unchecked")
	public AbstractAttribute createAttribute(final int i, final Property property) {
		// The order of the checks decides the kind: a simple value whose column matches the
		// discriminator column becomes a discriminator attribute before the component, to-one and
		// dependant checks are reached. A non-simple value is accepted only as a collection;
		// anything else raises a MappingException naming the property and entity.
		if (property.getValue().isSimpleValue()) {
			if (TypeHelper.complies(getDiscriminatorColumn(), TypeHelper.getColumn(property), true, true)) {
				// Discriminator value
				return new DiscriminatorValueAttribute(i, this, property);
			} else if (property.getValue() instanceof Component) {
				// Component
				return createAttribute(i, (Component) property.getValue(), property);
			} else if (property.getValue() instanceof ToOne) {
				// ToOne Association
				return createAttribute(i, (ToOne) property.getValue(), property, false);
			} else if (property.getValue() instanceof DependantValue){
				// Multiple value dependant from id
				return new DependantValueAttribute(i, this, property);
			} else {
				// Simple value
				return createPrimitiveAttribute(i, property.getValue(), property, false);
			}
		} else if (property.getValue() instanceof Collection) {
			// Collection
			return createAttribute(i, (Collection) property.getValue(), property);
		} else {
			throw new MappingException("Cannot resolve property '" + property.getName()
				+ "' in class '" + property.getPersistentClass().getEntityName() + "'");
		}
	}

	@SuppressWarnings("unchecked")
	private AbstractAttribute createAttribute(final int i, final Collection type, final Property property) {
		// Collection elements follow the same split: to-one elements and other simple values
		// become multi-valued attributes, one-to-many elements go to their own overload, and any
		// other element raises a MappingException.
		if (type.getElement().isSimpleValue()) {
			if (type.getElement() instanceof ToOne) {
				// Multiple ToOne Association
				return createAttribute(i, (ToOne) type.getElement(), property, true);
			} else {
				// Multiple simple value
				return createPrimitiveAttribute(i, type.getElement(), property, true);
			}
		} else if (type.getElement() instanceof OneToMany) {
			// Multiple OneToMany Association
			return createAttribute(i, (OneToMany) type.getElement(), property);
		} else {
			throw new MappingException("Cannot resolve property '" + property.getName()
				+ "' in class '" + property.getPersistentClass().getEntityName() + "'");
		}
	}

	@SuppressWarnings("unchecked")
	private AbstractAttribute createAttribute(final int i, final Component type, final Property property) {
		// A registered basis entity gives a derived component. With no basis entity name, the
		// component is handled as a plain value.
		// Stock Hibernate has no basis entity of a component: the mapping names it as the
		// component's class.
		if (TYPES.containsKey(type.getComponentClassName())) {
			return new DerivedComponentInstanceAttribute(i, this, property, type);
		} else {
			if(type.getComponentClassName() == null) {
				return createPrimitiveAttribute(i, type, property, false);
			} else {
				// Component
				return new ComponentInstanceAttribute(i, this, property, type);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private AbstractAttribute createAttribute(final int i, final OneToMany type, final Property property) {
		// An unregistered referenced entity falls back to a multi-valued plain attribute.
		if (TYPES.containsKey(type.getReferencedEntityName())) {
			return new MultipleInstanceAttribute(i, this, property, type);
		} else {
			return createPrimitiveAttribute(i, type, property, true);
		}
	}

	@SuppressWarnings("unchecked")
	private AbstractAttribute createAttribute(final int i, final ToOne type, final Property property, final boolean collection) {
		// The collection flag picks between a multi-valued and a single instance attribute; an
		// unregistered target becomes a plain attribute with the same flag.
		if (TYPES.containsKey(type.getReferencedEntityName())) {
			return collection ?
				new MultipleInstanceAttribute(i, this, property, type) : 
				new InstanceAttribute(i, this, property, type);
		} else {
			return createPrimitiveAttribute(i, type, property, collection);
		}
	}

	/**
	 * @throws HibernateException
	 */
	@SuppressWarnings("unchecked")
	private AbstractAttribute createPrimitiveAttribute(final int i, final Value property, final Property owner, final boolean collection) {
		// The value class comes from the Hibernate type, and a null class stops the build with a
		// MappingException that quotes the type.
		Class valueClass = property.getType().getReturnedClass();

		if (valueClass == null) {
			throw new MappingException("Attribute '"
					+ owner.getName()
					+ "' in class '"
					+ owner.getPersistentClass().getEntityName()
					+ "' has incorrect type: " + property.getType());
		}

		return collection ?
			new MultipleValueAttribute<Object>(i, this, owner, valueClass) : 
			new ObjectValueAttribute<Object>(i, this, owner, valueClass);
	}

	/**
	 * Return the identifier of the given instance.
	 */
	public final Serializable getIdentifier(final Object entity) throws HibernateException {
		return ((Instance)entity).id();
	}

	/**
	 * Set the identifier of the given instance.
	 */
	public final void setIdentifier(final Object entity, final Serializable id) throws HibernateException {
		((AbstractInstance)entity).set((Long)id);
	}

	/**
     * Extract the property value from the given entity.
	 */
	public final Object getPropertyValue(final Object entity, final int i) throws HibernateException {
		// A missing DynamicValue reads as null; otherwise the raw unwrapped value is what
		// Hibernate receives.
		DynamicValue<?> value = attributes[i].getValue((Instance)entity);
		
		if(value == null) {
			return null;
		}
		
		return value.unwrap();
	}

	/**
	 * Extract the property value from the given entity by path.
	 */
	public final Object getPropertyValue(final Object entity,
			final String propertyPath) throws HibernateException {
		AbstractAttribute<?> property = getAttribute(propertyPath);

		// Unlike the index version, there is no null check on the attribute or the value here.
		return property.getValue((Instance)entity).unwrap();
	}

	/**
	 * Extract the values of all properties from the given entity.
	 */
	public final Object[] getPropertyValues(final Object entity) throws HibernateException {
		// Values come out in attribute order, so index i matches Hibernate's property index i.
		final Object[] values = new Object[attributes.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = getPropertyValue(entity, i);
		}
		return values;
	}

	public Object[] getPropertyValuesToInsert(final Object entity, final Map mergeMap,
			final SessionImplementor session) throws HibernateException {
		// Insert values are just the current values; mergeMap and session are not used.
		return getPropertyValues(entity);
	}

	public void afterInitialize(final Object entity, final boolean lazyPropertiesAreUnfetched,
			final SessionImplementor session) {
	}

	public void resetIdentifier(final Object entity, final Serializable currentId, final Object currentVersion) {
		setIdentifier(entity, currentId);
	}

	/**
	 * Instances are not versioned.
	 */
	public Object getVersion(final Object entity) throws HibernateException {
		return null;
	}

	public boolean hasUninitializedLazyProperties(final Object entity) {
		return false;
	}

	/**
	 * Set the given values to the given entity.
	 */
	public final void setPropertyValues(final Object entity,
			final Object[] values) throws HibernateException {
		// The loop follows the length of values: a shorter array leaves the trailing properties
		// untouched, while a longer one runs past the attribute array.
		for (int i = 0; i < values.length; i++) {
            setPropertyValue(entity, i, values[i]);
        }
	}

	/**
	 * Set the value of a particular property.
	 */
	public final void setPropertyValue(final Object entity, final int i,
			final Object value) throws HibernateException {
		// A null value clears the existing value, so setPropertyValues can clear a property; an
		// empty component is read as null and gets a fresh component.
		DynamicValue<?> dynamicValue = attributes[i].getValue((Instance)entity);

		((DynamicValue)dynamicValue).wrap(value);
	}

	/* (non-Javadoc)
	 * @see org.hibernate.tuple.EntityTuplizer#setPropertyValue(java.lang.Object, java.lang.String, java.lang.Object)
	 */
	public void setPropertyValue(final Object entity, final String path,
			final Object value) throws HibernateException {
		// The path form writes through set, while the index form writes through wrap.
		final AbstractAttribute<?> attribute = getAttribute(path);

		((DynamicValue) attribute.getValue((Instance)entity)).set(value);
	}

	/* (non-Javadoc)
	 * @see org.hibernate.tuple.EntityTuplizer#isLifecycleImplementor()
	 */
	public boolean isLifecycleImplementor() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.hibernate.tuple.EntityTuplizer#isValidatableImplementor()
	 */
	public boolean isValidatableImplementor() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.hibernate.tuple.EntityTuplizer#getMappedClass()
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public Class getMappedClass() {
		// Hibernate sees DynamicInstance as the mapped class and the Instance interface as the
		// proxy class.
		return DynamicInstance.class;
	}

	/* (non-Javadoc)
	 * @see org.hibernate.tuple.EntityTuplizer#getConcreteProxyClass()
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public Class getConcreteProxyClass() {
		return Instance.class;
	}

	/* (non-Javadoc)
	 * @see org.hibernate.tuple.EntityTuplizer#isInstrumented()
	 */
	public boolean isInstrumented() {
		return false;
	}

	public String toString() {
		return getName();
	}

	public int hashCode() {
		// The hash comes from the name; equals is not overridden here, so equality stays identity.
		return getName().hashCode();
	}

	public final Instance getInstance(Long id) {
		// Loads by entity name and id through the current session; Hibernate's get gives null when
		// no row exists.
		return (Instance)SessionContext.getSession().get(getName(), id);
	}

	public final DynamicInstance newInstance() {
		return newInstance(null);
	}

	public final DynamicInstance newInstanceWithoutDefaults() {
		return newInstanceWithoutDefaults(null);
	}

	public final DynamicInstance newInstanceWithoutDefaults(final Long id) {
		DynamicInstance instance = instantiate(id);

		// The default instance is still resolved and cached here, just not copied into the new
		// instance.
		if(defaultInstance == null) {
			defaultInstance = getDefaultInstance();
		}

		if(defaultInstance == null) {
			defaultInstance = EMPTY;
		}

		return instance;
	}

	public final DynamicInstance newInstance(final Long id) {
		DynamicInstance instance = instantiate(id);

		if(defaultInstance == null) {
			defaultInstance = getDefaultInstance();
		}

		// A null default becomes EMPTY so later calls skip the lookup, and only a real default has
		// its values copied into the new instance.
		if(defaultInstance == null) {
			defaultInstance = EMPTY;
		} else if(defaultInstance != EMPTY) {
			instance.copy(defaultInstance);
		}

		return instance;
	}

	/* (non-Javadoc)
	 * @see org.hibernate.tuple.Instantiator#instantiate(java.io.Serializable)
	 */
	public final DynamicInstance instantiate(final Serializable id) throws HibernateException {
		DynamicInstance instance = instantiate();

		// A null id leaves the new instance without an id.
		if(id != null) {
			setIdentifier(instance, id);
		}

		return instance;
	}

	public Type clone() {
		// Types are shared, so clone hands back the same object, and copy(Type) has no effect.
		return this;
	}

	public void copy(final Type type) {
	}

	/* (non-Javadoc)
	 * @see org.configurator.Attributed#getAttribute(java.lang.String)
	 */
	public AbstractAttribute getAttribute(final String path) {
		return TypeHelper.findAttribute(path, this);
	}

	/* (non-Javadoc)
	 * @see org.configurator.Attributed#getAttribute(java.lang.Class, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public <T> AbstractAttribute<T> getAttribute(Class<T> valueClass, final String id) {
		if(valueClass == null) {
			throw new IllegalArgumentException("Value class is null");
		}

		final AbstractAttribute<T> attribute = TypeHelper.findAttribute(id, this);
		
		// Passes when the attribute's value class is the requested class or a supertype of it: an
		// attribute of Number asked for Integer passes, while an attribute of Integer asked for
		// Number throws. A path that finds nothing returns null.
		if(attribute != null && !attribute.getValueClass().isAssignableFrom(valueClass)) {
			throw new IllegalArgumentException("Value class " +
				attribute.getValueClass() + " of attribute '" +
				id + "' doesn't comply with value class: " + valueClass);
		}
		
		return attribute;
	}

	public <T> AbstractAttribute<java.util.Collection<T>> getMultipleAttribute(Class<T> valueClass, final String id) {
		if(valueClass == null) {
			throw new IllegalArgumentException("Value class is null");
		}

		final AbstractAttribute<java.util.Collection<T>> attribute = TypeHelper.findAttribute(id, this);
		
		// The check runs the other way from getAttribute: the requested class must be the
		// attribute's value class or a supertype of it.
		if(attribute != null && !valueClass.isAssignableFrom(attribute.getValueClass())) {
			throw new IllegalArgumentException("Value class " +
				attribute.getValueClass() + " of attribute '" +
				id + "' doesn't comply with value class: " + valueClass);
		}
		
		return attribute;
	}
	
	/* (non-Javadoc)
	 * @see org.configurator.Attributed#isAvailable(org.configurator.Attribute)
	 */
	public final boolean isAvailable(Attribute attribute) {
		AbstractAttribute<?> abstractAttribute = (AbstractAttribute<?>)attribute;
		return abstractAttribute.isAvailable(this);
	}

	/* (non-Javadoc)
	 * @see org.configurator.Attributed#getAttributes()
	 */
	public AbstractAttribute[] getAttributes() {
		return this.attributes;
	}

	/* (non-Javadoc)
	 * @see org.configurator.Attributed#getSuperAttributes()
	 */
	@Override
	public AbstractAttribute[] getSuperAttributes() {
		// Without a super type an empty array is returned, not null.
		return this.superType==null?new AbstractAttribute[0]:this.superType.getAttributes();
	}

	/* (non-Javadoc)
	 * @see org.configurator.Attributed#getSuperAttribute(java.lang.String)
	 */
	@Override
	public AbstractAttribute getSuperAttribute(String path) {
		return this.superType==null?null:this.superType.getAttribute(path);
	}

	/* (non-Javadoc)
	 * @see org.configurator.Attributed#getSuperAttribute(java.lang.Class, java.lang.String)
	 */
	@Override
	public <T> AbstractAttribute<T> getSuperAttribute(Class<T> valueClass,
			String id) {
		return this.superType==null?null:this.superType.getAttribute(valueClass, id);
	}
	
	@Override
	public <T> AbstractAttribute<java.util.Collection<T>> getSuperMultipleAttribute(
			Class<T> valueClass, String id) {
		return this.superType==null?null:this.superType.getMultipleAttribute(valueClass, id);
	}	

	@SuppressWarnings("unchecked")
	public void copy(final Instance returned, final Instance instance) {
		final AbstractAttribute[] targetAttributes = 
			(AbstractAttribute[])returned.getType().getAttributes();

		final AbstractAttribute[] sourceAttributes =
			(AbstractAttribute[])instance.getType().getAttributes();

		// Attributes are paired by index up to the shorter array, so a source with 5 attributes
		// and a target with 3 copies only the first 3 values.
		for (int i = 0; i < sourceAttributes.length && i < targetAttributes.length; i++) {
			targetAttributes[i].copy(returned,
				sourceAttributes[i].getValue(instance));
		}
	}

	@SuppressWarnings("unchecked")
	public AbstractAttribute<?>[] getParameters(final String hql, final Map<String, String> parameters) {
		// Each map key is an attribute path and each value the expected value type name; the array
		// follows the map's iteration order, and the first unknown or mismatched entry raises a
		// MappingException that quotes the HQL.
		final AbstractAttribute[] p = new AbstractAttribute[parameters.size()];
		int i = 0;

		for(Map.Entry<String, String> parameter : parameters.entrySet()) {
			final AbstractAttribute<?> property = getAttribute(parameter.getKey());

			if(property == null) {
				throw new MappingException(
					"Cannot find corresponding attribute '" + parameter.getKey() +
					"' in class: " + getName() + " for filter: " + hql);
			} else if(!property.getValueTypeName().equals(parameter.getValue())) {
				throw new MappingException(
					"Type '" + parameter.getValue() + "' in parameter '" +
					parameter.getKey() + "' is not corresponed to atrribute type '" +
					property.getValueTypeName() + "' in class " + getName() +
					" for filter: " + hql);
			} else {
				p[i++] = property;
			}
		}

		return p;
    }
}
