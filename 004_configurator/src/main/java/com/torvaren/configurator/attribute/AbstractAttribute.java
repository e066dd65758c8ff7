package com.torvaren.configurator.attribute;

import com.torvaren.configurator.AbstractInstance;
import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicInstance;
import com.torvaren.configurator.DynamicValue;
import com.torvaren.configurator.util.TypeHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.MappingException;
import org.hibernate.Query;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.PropertyInheritance;
import org.hibernate.mapping.PropertyOverlap;
import org.hibernate.type.TypeFactory;

/**
 * Base of all attributes of a dynamic type. Two attributes are equal when both name and declaring
 * class type match, and hashCode uses the name alone, so equal attributes always share a hash.
 */
public abstract class AbstractAttribute<V> implements Attribute<V>, Serializable {

	private final int index;

	/**
	 * Owning component attribute. It is null for a first-level attribute and is set at most once,
	 * by setComponent.
	 */
	private ComponentInstanceAttribute componentAttribute = null;

	private final String name;

	/**
	 * These defaults hold only for the name-based constructor. The Property constructor takes both
	 * values from the mapping.
	 */
	private PropertyInheritance inheritance = PropertyInheritance.OPEN;
	private PropertyOverlap overlap = PropertyOverlap.INTACT;
	private int length;
	private int precision;
	private int scale;
	private final boolean lazy;

	private final Map<String, String[]> annotations;
	private final Map<String, String[]> allAnnotations;

	protected final Class valueClass;

	protected final AbstractType classType;

	protected final String valueTypeName;
	protected final boolean isNullable;

	public AbstractAttribute(int mappedIndex, AbstractType mappedClassType,
			String mappedName, Class mappedValueClass,
			String mappedValueTypeName) {
		this.index = mappedIndex;
		this.classType = mappedClassType;
		this.name = mappedName;
		this.valueClass = mappedValueClass;
		this.valueTypeName = mappedValueTypeName;

		// Both mapping constructors reject a missing value type name with MappingException, so
		// valueTypeName is never null once an attribute exists.
		if (valueTypeName == null) {
			throw new MappingException("Attribute " + classType + '.' + name
					+ " doesn't have corresponding value type name");
		}
		this.length = 0;
		annotations = new HashMap<String, String[]>();
		allAnnotations = new HashMap<String, String[]>();
		// A name-based attribute is never lazy and always nullable, with zero length, precision
		// and scale.
		lazy = false;
		this.precision = 0;
		this.scale = 0;
		isNullable = true;
	}

	public AbstractAttribute(int mappedIndex, AbstractType mappedClassType,
			Property mappedProperty, Class mappedValueClass) {
		this.index = mappedIndex;
		this.classType = mappedClassType;
		this.valueClass = mappedValueClass;
		this.name = mappedProperty.getName();
		this.valueTypeName = mappedProperty.getType().getName();

		if (valueTypeName == null) {
			throw new MappingException("Attribute " + classType + '.' + name
					+ " doesn't have corresponding value type name");
		}
		// Stock Hibernate keeps these in the property's meta attributes and first column.
		this.annotations = TypeHelper.getAnnotations(mappedProperty.getMetaAttributes());
		this.allAnnotations = this.annotations;
		Column column = TypeHelper.getColumn(mappedProperty);
		this.length = column == null ? 0 : column.getLength();
		this.inheritance = PropertyInheritance.valueOf(TypeHelper.getMeta(mappedProperty.getMetaAttributes(), "inheritance", "OPEN"));
		this.overlap = PropertyOverlap.valueOf(TypeHelper.getMeta(mappedProperty.getMetaAttributes(), "overlap", "INTACT"));
		lazy = mappedProperty.isLazy();
		this.precision = column == null ? 0 : column.getPrecision();
		this.scale = column == null ? 0 : column.getScale();
		isNullable = (mappedProperty.getValue() == null ? true : mappedProperty
				.getValue().isNullable());
	}

	@SuppressWarnings({ "unchecked" })
	public AbstractAttribute(AbstractAttribute mappedAttribute) {
		this.index = mappedAttribute.index;
		this.classType = mappedAttribute.classType;
		this.valueClass = mappedAttribute.valueClass;
		this.valueTypeName = mappedAttribute.valueTypeName;
		this.name = mappedAttribute.name;
		// The copy shares the annotation maps with its source, so setAnnotations on either
		// attribute changes both. The component link is not copied and starts as null.
		this.annotations = mappedAttribute.annotations;
		this.allAnnotations = mappedAttribute.allAnnotations;
		this.length = mappedAttribute.length;
		this.inheritance = mappedAttribute.inheritance;
		this.overlap = mappedAttribute.overlap;;
		lazy = mappedAttribute.lazy;
		this.precision = mappedAttribute.getPrecision();
		this.scale = mappedAttribute.getScale();
		isNullable = mappedAttribute.isNullable();
	}

	abstract public DynamicValue<V> create(DynamicInstance instance);

	abstract public void copy(Instance target, DynamicValue<V> sourceValue);

	abstract public V set(V oldValue, V newValue);

	abstract public V wrap(DynamicInstance instance, V newValue);

	abstract public V get(V value);

	abstract public V unwrap(DynamicInstance instance, V value);

	/**
	 * Get attribute precision for floats
	 * 
	 * @return precision
	 */
	public final int getPrecision() {
		return precision;
	}

	/**
	 * Get attribute scale for floats
	 * 
	 * @return scale
	 */
	public final int getScale() {
		return scale;
	}

	/**
	 * Get corresponding value type name.
	 * 
	 * @return value type name
	 */
	public final String getValueTypeName() {
		return valueTypeName;
	}

	/**
	 * Is attribute lazy initialized.
	 * 
	 * @return
	 */
	public boolean isLazy() {
		return lazy;
	}

	/**
	 * Resolve dependencies after building.
	 */
	public abstract void afterBuild();

	/**
	 * Perform pre-build action
	 */
	public void beforeBuild() {
		// Only an abstract type may hold an abstract attribute.
		if (isAbstract() && !this.getClassType().isAbstract()) {
			throw new IllegalArgumentException("Abstract attribute '"
					+ getName() + "' is in the non abstract type: "
					+ getClassName());
		}
	}

	/**
	 * Removed and abstract attributes are never available. Otherwise the type must extend the
	 * declaring type or be related to it by parentage in either direction. When the attribute sits
	 * inside a component, that component must also be available for the type.
	 */
	public final boolean isAvailable(AbstractType type) {
		if (isRemoved()) {
			return false;
		}

		if (isAbstract()) {
			return false;
		}

		if (classType.isExtenderType(type)) {
			if (componentAttribute != null) {
				if (!componentAttribute.isAvailable(type)) {
					return false;
				}
			}
			return true;
		}

		if (type.isParentType(classType) || classType.isParentType(type)) {
			if (componentAttribute != null) {
				if (!componentAttribute.isAvailable(type)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Set length of value inserted into the attribute.
	 * 
	 * @param length
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Put annotation to DB into table creation script.
	 * 
	 * @param annotation
	 * @param value
	 */
	public void setAnnotations(String annotation, String[] value) {
		annotations.put(annotation, value);
	}

	/**
	 * Index number of the attribute with the type.
	 * 
	 * @return
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Attach component attribute.
	 * 
	 * @param parentComponentAttribute
	 *            attribute of encapsulating component.
	 */
	public void setComponent(
			ComponentInstanceAttribute parentComponentAttribute) {
		// The first attachment wins, and later calls are ignored.
		if (componentAttribute == null) {
			componentAttribute = parentComponentAttribute;
		}
	}

	/**
	 * Declaring component that is the owner of this attribute. If the attribute
	 * is a first level attribute, null is returned.
	 * 
	 * @return declaring component.
	 */
	public final ComponentInstanceAttribute getComponentAttribute() {
		return componentAttribute;
	}

	/**
	 * Get component that is nearest to root type.
	 * 
	 * @return root component attribute.
	 */
	public ComponentInstanceAttribute getRootComponentAttribute() {
		// Walks up to the outermost component. This ends only if the component chain has no cycle.
		if (componentAttribute == null) {
			return null;
		}

		ComponentInstanceAttribute root = componentAttribute;
		while (root.getComponentAttribute() != null) {
			root = root.getComponentAttribute();
		}

		return root;
	}

	/**
	 * @param enity
	 * @return value
	 */
	public final DynamicValue<V> getValue(Instance enity) {
		// Resolution order is: the instance's own slot by index when its type extends the
		// declaring type; otherwise the value inside the owning component; otherwise the parent
		// instance. IllegalArgumentException is thrown when no route applies, and
		// NullPointerException when the route ends in an empty slot.
		if (enity == null) {
			throw new NullPointerException();
		}

		// Every Instance passed here must be an AbstractInstance, or a ClassCastException follows.
		AbstractInstance instance = (AbstractInstance) enity;

		DynamicValue<V> value = null;

		if (classType.isExtenderType(instance.getType())) {
			value = (DynamicValue<V>) instance.getValueByIndex(getIndex());
		} else {
			if (componentAttribute != null) {
				if (componentAttribute.classType.isParentType(instance
						.getType())) {
					// Fetches the component instance held by this instance, then resolves this
					// attribute inside it.
					value = getValue(componentAttribute
							.getValue(instance).get());
				}
			}
			if (value == null) {
				if (instance.getParent() != null
						&& instance.getType().isParentType(classType)) {
					// Recurses up the parent chain until a type extending the declaring type is
					// reached.
					value = getValue(instance.getParent());
				} else {
					throw new IllegalArgumentException();
				}
			}
		}

		if (value == null) {
			throw new NullPointerException();
		}

		return value;
	}

	/**
	 * Is this attribute a discriminator for child classes.
	 * 
	 * @return non-false in case of discriminator function.
	 */
	public boolean isDiscriminator() {
		return false;
	}

	/**
	 * Is the attribute abstract.
	 * 
	 * @return
	 */
	public final boolean isAbstract() {
		return (inheritance == PropertyInheritance.ABSTRACT);
	}

	/**
	 * Is the attribute final.
	 * 
	 * @return
	 */
	public final boolean isFinal() {
		return (inheritance == PropertyInheritance.FINAL);
	}

	/**
	 * Is the attribute open.
	 * 
	 * @return
	 */
	public final boolean isOpen() {
		return (inheritance == PropertyInheritance.OPEN);
	}

	/**
	 * Is the attribute overridden.
	 * 
	 * @return
	 */
	public final boolean isOverridden() {
		return (overlap == PropertyOverlap.OVERRIDDEN);
	}

	/**
	 * Is the attribute removed.
	 * 
	 * @return
	 */
	public final boolean isRemoved() {
		return (overlap == PropertyOverlap.REMOVED);
	}

	/**
	 * Is the attribute intact.
	 * 
	 * @return
	 */
	public final boolean isIntact() {
		return (overlap == PropertyOverlap.INTACT);
	}

	/**
	 * Get length of value insterted into the attribute.
	 * 
	 * @return
	 */
	public final int getLength() {
		return length;
	}

	/**
	 * Get class type of the parent Class this attribute belongs to.
	 * 
	 * @return class type of the parent Class this attribute belongs to
	 */
	public final AbstractType getClassType() {
		return classType;
	}

	/**
	 * Get an annotation to DB into table creation script.
	 * 
	 * @param annotation
	 * @return annotation
	 */
	public String[] getAnnotation(String annotation) {
		return getAnnotation(annotation, false);
	}

	/**
	 * Get an annotation to DB into table creation script.
	 * 
	 * @param annotation
	 * @param forAll
	 * @return annotation
	 */
	public String[] getAnnotation(String annotation, boolean forAll) {
		if (forAll) {
			return allAnnotations.get(annotation);
		} else {
			return annotations.get(annotation);
		}
	}

	public String getName() {
		return name;
	}

	public boolean isPredictable() {
		return false;
	}

	public boolean isComponent() {
		return false;
	}

	public boolean isInstance() {
		return false;
	}

	/**
	 * Null always passes. Any other value must be an instance of valueClass and, when a value type
	 * exists, of that type as well.
	 */
	protected void check(Object value) {
		if (value == null) {
			return;
		}

		if (!valueClass.isInstance(value)) {
			throw new IllegalArgumentException(
					"The input value class "
							+ value.getClass()
							+ " is not compatible with class "
							+ valueClass
							+ " of attribute '"
							+ getName()
							+ "' in class "
							+ getClassType().getName());
		}

		Type type = getValueType();
		if (type != null && !type.isInstance(value)) {
			throw new IllegalArgumentException("The input value '" + value
					+ "' is not instance of value type " + type.getName()
					+ " for attribute '" + getName() + "' in class "
					+ getClassType().getName());
		}
	}

	@Override
	public Attribute<V> clone() {
		// Attributes are shared, not duplicated, so clone returns this same object.
		return this;
	}

	public void copy(Attribute<V> original) {
	}

	@Override
	public String toString() {
		// Uses '.' between component and attribute, whereas query parameter names use '$'.
		return componentAttribute == null ? this.getName()
				: (componentAttribute.getName() + "." + this.getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public final boolean equals(Object other) {
		if (other == null || !(other instanceof AbstractAttribute)) {
			return false;
		}
		if (this == other) {
			return true;
		}
		AbstractAttribute attribute = (AbstractAttribute) other;
		if (!(getName().equals(attribute.getName()) && classType
				.equals(attribute.classType))) {
			return false;
		}

		return true;
	}

	public final String getClassName() {
		return classType.getName();
	}

	public final Class getValueClass() {
		return valueClass;
	}

	public void setParameter(Query query, Instance instance) {
		// Binds the current value with the basic Hibernate type looked up by the value class name.
		query.setParameter(getParameterName(), getValue(instance).get(),
				TypeFactory.basic(getValueClass().getName()));

	}

	protected String getParameterName() {
		// For example, component "a" holding attribute "b" gives the parameter name "a$b".
		return componentAttribute == null ? getName() : (componentAttribute
				.getName() + "$" + getName());
	}

	public abstract Object serialize(V value);

	public abstract V deserialize(DynamicInstance instance, Object value);

	public boolean isNullable() {
		return isNullable;
	}
}
