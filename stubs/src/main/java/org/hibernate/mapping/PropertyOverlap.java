/*
 * Stand-in for a type of the modified Hibernate 3.1 that the configurator was written against;
 * stock Hibernate has no such type. Read from a property's "overlap" meta attribute.
 */
package org.hibernate.mapping;

/**
 * Whether a mapped property is kept, overridden or removed in a subclass.
 */
public enum PropertyOverlap {
	INTACT, OVERRIDDEN, REMOVED
}
