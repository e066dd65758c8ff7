/*
 * Type that can list its instances through predicates. filterByExample builds a FilterPredicate
 * from an example instance, an optional expression and optional parameters, and getInstances
 * reuses one MePredicate. A positive page size of the type is copied into each predicate it hands
 * out.
 */
package com.torvaren.configurator;

import com.torvaren.configurator.attribute.AbstractAttribute;
import com.torvaren.configurator.predicate.FilterPredicate;
import com.torvaren.configurator.predicate.MePredicate;

import java.util.Collection;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.type.PredictableType;

public abstract class AbstractPredictableType extends AbstractType
	implements PredictableType {

	private int pageSize = 0;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean cacheable = false;

	private AbstractPredicate predicate = null;

	/**
	 * @param id
	 */
	public AbstractPredictableType(Long id, int propertySpan) {
		super(id, propertySpan);
	}

	protected AbstractPredictableType(Long id, AbstractAttribute<?>[] attributes) {
		super(id, attributes);
	}

	/**
	 * Create predicate by instance
	 */
	public AbstractPredicate filterByExample(Instance example) {
		return filterByExample(null, example, null);
	}

	public AbstractPredicate filterByExample(String expression, Instance example) {
		return filterByExample(expression, example, null);
	}

	public AbstractPredicate filterByExample(String expression, Instance example,
		Map<String, Object> parameters) {
		FilterPredicate predicate = new FilterPredicate(expression, example,
			parameters);
		
		// The page size is copied once at creation, so later changes to the type do not reach a
		// predicate already returned.
		if(pageSize > 0) {
			predicate.setPageSize(pageSize);
		}
		
		return predicate;
	}

	@Override
	public PredictableType setPageSize(int pageSize) {
		// Only a switch from paged to unpaged drops the cached predicate; going from 20 to 50
		// keeps it, and getInstances then pushes 50 into it.
		if(pageSize <= 0 && this.pageSize > 0) {
			predicate = null;
		}
		this.pageSize = pageSize;
		return this;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public boolean isCacheable() {
		return cacheable;
	}

	@Override
	public PredictableType setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
		return this;
	}

	/**
	 * Return all collections of objects.
	 */
	@Override
	public Collection<Instance> getInstances() {
		// One MePredicate is created and reused. Only a positive page size is pushed into it;
		// disabling paging discards the reused predicate so a fresh unpaged one is created.
		if(predicate == null) {
			predicate = new MePredicate(this);
		}
		
		if(pageSize>0) {
			predicate.setPageSize(pageSize);
		}
		
		return predicate.getInstances();
	}
}
