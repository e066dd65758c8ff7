/*
 * Stand-in for a type of the modified Hibernate 3.1 that the configurator was written against;
 * stock Hibernate has no such type. Read from a property's "inheritance" meta attribute.
 */
package org.hibernate.mapping;

/**
 * How a mapped property is inherited by the subclasses of its class.
 */
public enum PropertyInheritance {
	OPEN, ABSTRACT, FINAL
}
