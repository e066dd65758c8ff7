package org.configurator;

/**
 * Access to the registered types. The implementation class is named by the system property
 * <code>org.configurator.TypeFactory</code>, by default the dynamic type factory.
 */
public abstract class TypeFactory {

	public static final String IMPLEMENTATION = "com.torvaren.configurator.DynamicTypeFactory";

	public static TypeFactory newInstance() {
		String name = System.getProperty(TypeFactory.class.getName(), IMPLEMENTATION);
		try {
			return (TypeFactory) Class.forName(name).newInstance();
		} catch (Exception e) {
			throw new ConfiguratorException("Cannot create type factory " + name + ": " + e);
		}
	}

	/** Throws IllegalArgumentException for an unknown name. */
	public abstract Type getType(String name);

	public abstract Type[] getTypes();
}
