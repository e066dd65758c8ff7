/*
 * Static helpers for a dynamic type model built over Hibernate mappings. findAttribute resolves a
 * dotted attribute path against a type, recursing through this, parent, super, id, component and
 * instance attributes. The complies overloads compare attributes and columns by name, and
 * optionally by type name. Small helpers read meta attributes, columns and iterators. getType
 * looks types up in the shared AbstractType.TYPES registry. build first builds the meta type named
 * Type and maps its instances by id, then runs beforeBuild on every root type before calling
 * afterBuild on any of them with that map.
 */
package com.torvaren.configurator.util;

import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicComponentType;
import com.torvaren.configurator.DynamicType;
import com.torvaren.configurator.attribute.AbstractAttribute;
import com.torvaren.configurator.attribute.ComponentInstanceAttribute;
import com.torvaren.configurator.attribute.InstanceAttribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.MetaAttribute;
import org.hibernate.mapping.Property;

public abstract class TypeHelper {

    /**
     * The private constructor on an abstract class keeps the helper from being instantiated.
     */
    private TypeHelper() {
    }

    @SuppressWarnings("unchecked")
	public static <C> AbstractAttribute<C> findAttribute(Class<C> clazz, String actualName, AbstractType classType) {
        if (clazz == null) {
            return null;
        }
        return (AbstractAttribute<C>) findAttribute(actualName, classType);
    }

    @SuppressWarnings("unchecked")
    public static <C> AbstractAttribute<C> findAttribute(String actualName, AbstractType classType) {
        String prefixName;
        String postfixName;
        // The path splits at the first dot, so "a.b.c" gives prefix "a" and postfix "b.c". Without
        // a dot, prefix and postfix both hold the whole name.
        int loc = actualName.indexOf('.');
        if (loc >= 0) {
            prefixName = actualName.substring(0, loc);
            postfixName = actualName.substring(loc + 1);
        } else {
            prefixName = actualName;
            postfixName = actualName;
        }
        //IF start with . or this. it is simple get field
        if (loc == 0 || "this".equals(prefixName)) {
            // A leading dot or "this." resolves the rest on the same type, so ".name" and
            // "this.name" both become "name".
            return findAttribute(postfixName, classType);
        } else if ("parent".equals(prefixName)) {
            // The "parent." prefix is valid only on a component type and moves to its parent type;
            // on any other type it throws.
            if (classType.isComponent()) {
                return findAttribute(postfixName, ((DynamicComponentType) classType).getParentType());
            } else {
                throw new IllegalArgumentException("Attribute '" + actualName + "' is not in component class: " + classType);
            }
        } else if ("super".equals(prefixName)) {
            return findAttribute(postfixName, classType.getSuperType());
        }

        // A path such as "owner.id" reaches this check in the recursive call on owner's type.
        if ("id".equals(actualName)) {
            return (AbstractAttribute<C>) classType.getIdAttribute();
        }
        AbstractAttribute[] attributes = classType.getAttributes();
        // The scan runs from the end, so when two attributes share a name, the later one in the
        // array wins.
        for (int i = attributes.length - 1; i >= 0; i--) {
            if (attributes[i].getName().equals(prefixName)) {//current attribute
                if (loc == -1) {
                    return (AbstractAttribute<C>) attributes[i];
                } else if (loc > 0 && !attributes[i].isInstance()) {//sub-attribute is correct only for instance
                    throw new IllegalArgumentException("Attribute '" + actualName + "' is not in component class: " + classType);
                }
                // The rest of the path continues into the component type for component attributes
                // and into the value type for other instance attributes.
                if (attributes[i].isComponent()) {
                    return (AbstractAttribute<C>) findAttribute(postfixName, ((ComponentInstanceAttribute) attributes[i]).getComponentType());
                } else if (attributes[i].isInstance()) {
                    return (AbstractAttribute<C>) findAttribute(postfixName, ((InstanceAttribute) attributes[i]).getValueType());
                } else {
                    throw new IllegalArgumentException("Attribute '" + actualName + "' cannot be used as component.");
                }
            }
        }
        // Null means no attribute of this type matches the first path segment.
        return null;
    }

    public static boolean complies(AbstractAttribute attribute1, AbstractAttribute attribute2) {
        // Only names are compared, exactly and case-sensitively; attribute types are ignored.
        return attribute1.getName().equals(attribute2.getName());
    }

    public static boolean complies(Column col1, Column col2, boolean checkNaming, boolean checkType) {
        // A missing column never complies. The naming and type checks each run only when their
        // flag is set, and types are compared by Hibernate type name.
        if (col1 == null || col2 == null) {
            return false;
        } else if (checkNaming && !col2.getName().equals(col1.getName())) {
            return false;
        } else if (checkType && !col1.getValue().getType().getName().equals(
                col2.getValue().getType().getName())) {
            return false;
        }
        return true;
    }

    public static boolean complies(Iterator<Column> columns1, Iterator<Column> columns2, boolean checkNaming,
                                   boolean checkType) {
        // If either side has no columns the result is false, even when both are empty.
        if (!columns1.hasNext() || !columns2.hasNext()) {
            return false;
        }
        // Columns pair by position and the loop stops at the shorter side. For example, 2 columns
        // against 3 with the first two matching gives true.
        while (columns1.hasNext() && columns2.hasNext()) {
            Column col1 = columns1.next();
            Column col2 = columns2.next();
            if (checkNaming && !col2.getName().equals(col1.getName())) {
                return false;
            } else if (checkType && !col1.getValue().getType().getName()
                    .equals(col2.getValue().getType().getName())) {
                return false;
            }
        }
        return true;

    }

    /**
     * The meta attributes of a mapping, key to values.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String[]> getAnnotations(Map metas) {
        Map<String, String[]> annotations = new HashMap<String, String[]>();
        // A null map gives an empty result; otherwise each meta attribute's value list becomes a
        // new String array under the same key.
        if (metas != null) {
            for (Map.Entry<String, MetaAttribute> meta : ((Map<String, MetaAttribute>) metas).entrySet()) {
                annotations.put(meta.getKey(), (String[]) meta.getValue().getValues().toArray(new String[0]));
            }
        }
        return annotations;
    }

    /**
     * The first value of a meta attribute, or the default value when the mapping has none.
     */
    public static String getMeta(Map metas, String key, String defaultValue) {
        MetaAttribute meta = metas == null ? null : (MetaAttribute) metas.get(key);
        return meta == null ? defaultValue : meta.getValue();
    }

    /**
     * The first column of a mapped property, or null when it has none.
     */
    public static Column getColumn(Property property) {
        Iterator<?> columns = property.getColumnIterator();
        // Only the first entry is examined, and a non-Column entry such as a formula also yields
        // null.
        Object column = columns.hasNext() ? columns.next() : null;
        return column instanceof Column ? (Column) column : null;
    }

    /**
     * The items of a mapping iterator as a list.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Iterator iterator) {
        List<T> list = new java.util.ArrayList<T>();
        while (iterator.hasNext()) {
            list.add((T) iterator.next());
        }
        return list;
    }

    public static DynamicType getType(String name) {
        // The lookup is by exact name, and an unknown name throws instead of returning null.
        DynamicType ret = AbstractType.TYPES.get(name);
        if (ret == null) {
            throw new IllegalArgumentException("Type is not found: " + name);
        }
        return ret;
    }

    public static void build() {
        DynamicType metaType = getType("Type");
        // The meta type Type is built before the others so that its instances can be read below.
        metaType.beforeBuild();

        metaType.afterBuild();

        metaType.setPageSize(-1);
        Collection<Instance> types = metaType.getInstances();
        // This maps instance id to meta instance and is handed to afterBuild of each root type.
        Map<Long, Instance> metaTypes = new HashMap<Long, Instance>();
        for (Instance i : types) {
            metaTypes.put(i.id(), i);
        }

        for (DynamicType t : AbstractType.TYPES.values()) {
            // Only types without a supertype are built here, and every one of them finishes
            // beforeBuild before the second loop starts afterBuild.
            if (t.getSuperType() == null) {
                t.beforeBuild();
            }
        }

        for (DynamicType t : AbstractType.TYPES.values()) {
            if (t.getSuperType() == null) {
                t.afterBuild(metaTypes);
            }
        }
    }

}
