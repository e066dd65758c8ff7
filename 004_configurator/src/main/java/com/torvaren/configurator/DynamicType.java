/*
 * Wraps one Hibernate entity mapping as a type in the configurator's model: its id is the
 * discriminator value, its attribute count the metamodel's property count, and constructing it
 * registers it in TYPES under the entity name. Building takes two passes: beforeBuild links super
 * and root types by name, working up through super types first, and afterBuild checks the type
 * against its stored record, builds its component types and recurses into its direct subclasses.
 * Defaults come from the nearest ancestor marked defaulted. Lazy mappings get a proxy factory.
 */
package com.torvaren.configurator;

import com.torvaren.configurator.attribute.AbstractAttribute;
import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.proxy.InstanceProxyFactory;
import com.torvaren.configurator.util.TypeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.DefaultedType;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.MetaAttribute;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.tuple.EntityMetamodel;

/**
 * <p>
 * Types define schema and behavior of persistent instances like Java classes
 * define schema of objects. Instances of types could be persisted in a
 * persistence store. This type is built from a Hibernate entity mapping.
 * </p>
 */
public final class DynamicType extends AbstractPredictableType implements DefaultedType {

    private final EntityMetamodel metamodel;
    private final PersistentClass clazz;
    private final InstanceProxyFactory proxyFactory;

	/**
	 * The Type constructor.
	 *
	 * @param metamodel The entity metamodel of the type.
	 * @param clazz The mapped class of the type.
	 */
	public DynamicType(EntityMetamodel metamodel, PersistentClass clazz) {
		// Long.valueOf throws NumberFormatException for a non-numeric discriminator, so each
		// mapping needs a numeric one, e.g. "12" gives id 12.
		super(Long.valueOf(clazz.getDiscriminatorValue()), metamodel.getProperties().length);
		this.metamodel = metamodel;
        this.clazz = clazz;
        this.proxyFactory = metamodel.isLazy() ? new InstanceProxyFactory(this) : null;

        // A later type with the same entity name replaces this one in the map.
        TYPES.put(getName(), this);
	}

	@Override
	public void beforeBuild() {
	    // Super and root are looked up by name, so all types must be constructed first; for C
	    // extends B extends A the base step runs for A, then B, then C.
	    superType = metamodel.getSuperclass() == null
    	    ? null
            : (DynamicType) TYPES.get(metamodel.getSuperclass());

	    rootType = TYPES.get(metamodel.getRootName());
	    if (getSuperType() != null) {
		    getSuperType().beforeBuild();
		}

	    super.beforeBuild();
	}

	@Override
	public EntityPersister getEntityPersister() {
		return ((SessionFactoryImplementor) SessionContext.getSessionFactory()).getEntityPersister(getName());
	}

	public void afterBuild(Map<Long, Instance> instances) {
		super.afterBuild();

		// instances is keyed by type id; id 12 must map to a stored record whose name attribute
		// equals this entity name, or the build fails.
		Instance instance = instances.get(id());
		if (instance == null) {
			throw new MappingException(
				"Cannot find type: " + getName() + ". Type id: " + id());
		}

		Attribute<String> nameAttribute = instance
			.getType().getAttribute(String.class, "name");
	    
	    if (!getName().equals(instance.getValue(nameAttribute).get())) {
	    	throw new MappingException(
	    		"Discriminator value '" + id() + "' is not corresponed to type: "
	    		+ getName());
	    }

	    for (AbstractType componentType: getComponentTypes()) {
	    	componentType.afterBuild();
	    }
	    
	    // Each direct subclass recurses in turn, so calling this on a root builds its whole
	    // subclass tree.
	    for (DynamicType extender: getExtenderTypes()) {
	    	extender.afterBuild(instances);
	    }
	}

	public Table getTable() { return clazz.getTable(); }

	@Override
	protected AbstractAttribute[] getBasisAttributes() { return attributes; }

	/**
	 * @return false.
	 */
	public boolean isComponent() { return false; }

	public boolean isDefaulted() { return "true".equals(TypeHelper.getMeta(clazz.getMetaAttributes(), "defaulted", null)); }

	/**
	 * @return null
	 */
	public AbstractType getParentType() { return null; }

	@Override
	public boolean isParentType(Type type) {
		// True when the given type's parent is this type or a subclass of it, or the given type
		// itself is.
		if (isExtenderType(type.getParentType())) {
			return true;
		}

		return isExtenderType(type);
	}

	public Instance getTypeInstance() {
		return (Instance) SessionContext.getSession().get("Type", id());
	}


	@Override
	public DynamicType getSuperType() { return (DynamicType) super.getSuperType(); }

	public DynamicType getDefaultedType() {
		// Starts at the super type, so a type marked defaulted never supplies its own defaults;
		// null when no ancestor is marked.
		DynamicType type = getSuperType();
		while (type != null && !type.isDefaulted()) {
			type = type.getSuperType();
	    }

	    return type;
	}

	public Collection<Instance> getDefaultInstances() {
		DynamicType type = getDefaultedType();
		if (type == null) {
			return null;
		}
		type.setCacheable(true);

	    return type.getInstances();
	}

	@Override
	public Instance getDefaultInstance() {
		DynamicType type = getDefaultedType();
		if (type == null) {
			return null;
		}
		type.setCacheable(true);

	    // The default is the ancestor's instance whose id equals this type's id, e.g. id 12 for
	    // type 12; the ancestor is made cacheable first.
	    return type.getInstance(id());
	}

	@Override
	public List<Property> getProperties() {
		return TypeHelper.toList(clazz.getPropertyClosureIterator());
	}

	@Override
	public Column getDiscriminatorColumn() {
	    Value disc = clazz.getDiscriminator();
	    if (disc == null) { return null; }

	    // Only the first discriminator column is used.
	    return (Column) disc.getColumnIterator().next();
	}

	public boolean hasProxy() {
		return true;
	}

	public final Object createProxy(Serializable id, SessionImplementor session)
		throws HibernateException {

	    return proxyFactory.getProxy(id, session);
	}

	public final boolean isInstance(Object object) {
		if (object == null || !(object instanceof Instance)) {
			return false;
		} else if (this == object) {
			return true;
		} else {
			Type type = ((Instance) object).getType();
			return isExtenderType(type);
		}
	}

	public String getName() { return metamodel.getName(); }

	public boolean isAbstract() { return metamodel.isAbstract(); }

	@Override
	protected MetaAttribute getMetaAttribute(String attribute) {
	    return clazz.getMetaAttribute(attribute);
	}
	
	@Override
	public boolean hasExtenderTypes() {
		
		if (clazz.hasSubclasses()) {
			return true;
		}
		
		return false;
	}

	@Override
	public DynamicType[] getExtenderTypes() {
		List<DynamicType> extenderTypes = new ArrayList<DynamicType>();
		// Only direct subclasses are returned; one without a registered type fails with
		// MappingException.
		for (PersistentClass subClass: TypeHelper.<PersistentClass>toList(clazz.getDirectSubclasses())) {

			DynamicType extender = TYPES.get(subClass.getEntityName());
			if (extender == null) {
			    throw new MappingException(
			    	"Cannot find extender type: " + subClass.getEntityName());
			}

			extenderTypes.add(extender);
		}

		return extenderTypes.toArray(new DynamicType[extenderTypes.size()]);
	}

	public boolean isExtenderType(Type extender) {
	    if (extender == null) {
	        return false;
	    } else if (this == extender || id().longValue() == -1) {
			return true;
		} else {
			return metamodel.getSubclassEntityNames().contains(extender.getName());
		}
	}

	public PersistentClass getPersistentClass() { return clazz; }

	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof DynamicType)) {
			return false;
		} else if (this == object) {
			return true;
		} else {
			DynamicType type = (DynamicType) object;
			return getName().equals(type.getName());
		}
	}

	@Override
	public final DynamicInstance instantiate() throws HibernateException {
		return new DynamicInstance(this);
	}

	@Override
	public void copy(Instance newInstance, Instance oldInstance) {
		// Mirrors the component version: each attribute of the old instance's type is copied into
		// this type's attribute of the same name.
		if (isComponent() == oldInstance.getType().isComponent()) {
			super.copy(newInstance, oldInstance);
			return;
		}

		AbstractAttribute[] oldAttributes = (AbstractAttribute[]) oldInstance.getType().getAttributes();
		for (AbstractAttribute oldAttribute : oldAttributes) {
			AbstractAttribute newAttribute = getAttribute(oldAttribute.getName()); 
			newAttribute.copy(newInstance, oldAttribute.getValue(oldInstance));
		}
	}
}
