package com.torvaren.configurator;

import com.torvaren.configurator.util.TypeHelper;

import org.configurator.TypeFactory;

/**
 * @see TypeFactory
 */
public final class DynamicTypeFactory extends TypeFactory {
	
    /**
     * Gets Type instance by name.
     *
     * @param typeName The name of type.
     * @return The Type instance.
     * @see getTypes()
     */
    @Override
    public DynamicType getType(String typeName) {
        return TypeHelper.getType(typeName);
    }

    @Override
    public DynamicType[] getTypes() {
        // Returns a snapshot array of all registered types; types registered later are not
        // included.
        return AbstractType.TYPES.values().toArray(new DynamicType[0]);
    }
}
