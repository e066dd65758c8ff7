package org.configurator.type;

import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * A type whose instances are found by example through named filters. A positive page size makes
 * the found collections pageable.
 */
public interface PredictableType extends Type {

	Predicate filterByExample(Instance example);

	/** Uses the filter named prefix + type name + "Filter", looked up along the super types. */
	Predicate filterByExample(String prefix, Instance example);

	Predicate filterByExample(String prefix, Instance example, Map<String, Object> arguments);

	PredictableType setPageSize(int size);

	int getPageSize();

	boolean isCacheable();

	PredictableType setCacheable(boolean cacheable);
}
