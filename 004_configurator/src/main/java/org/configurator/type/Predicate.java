/*
 * Result of a filter-by-example query: the matching instances and a page size setter that can be
 * chained.
 */
package org.configurator.type;

import java.util.Collection;

import org.configurator.Instance;

public interface Predicate {

	Collection<Instance> getInstances();

	Predicate setPageSize(int size);

	int getPageSize();
}
