package com.torvaren.configurator.predicate;

import com.torvaren.configurator.AbstractPredicate;
import com.torvaren.configurator.attribute.AbstractAttribute;
import com.torvaren.configurator.context.SessionContext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.Query;
import org.hibernate.engine.FilterDefinition;
import org.hibernate.engine.TypedValue;
import org.hibernate.type.TypeFactory;

/**
 * Predicate implementation for filtering entities by named filter.
 */
public class FilterPredicate extends AbstractPredicate {
	
	/**
	 * Source of the values that the explicit parameters bind in applyParameters.
	 */
	private final Instance instance;
	
	/**
	 * Filter definition.
	 */
	private final FilterDefinition definition;
	
	/**
	 * Explicit parameters (bound from the instance).
	 */
	private final AbstractAttribute[] explicitParameters;

	/**
	 * Filter arguments.
	 */
	private final Map<String, TypedValue> implicitArguments;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param name name prefix of filter.
	 * @param instance instance object to bind parameters from.
	 * @param arguments arguments for filter parameters (may be <code>null</code>).
	 */
	public FilterPredicate(String name, Instance instance, Map<String, Object> arguments) {
		// instance must be non-null because its type fixes the predicate's type.
		super(instance.getType());
		this.instance = instance;
		this.implicitArguments = new LinkedHashMap<String, TypedValue>(arguments == null ? 0 : arguments.size());
		
		// select filter to use, walking up the type hierarchy
		FilterDefinition definition = null;
		Type type = this.type;
		// Tries prefix + type name + "Filter" from the type up through its supertypes and stops at
		// the first defined filter. For example, prefix "by" and type Order try "byOrderFilter"
		// first, then the same form with the supertype's name. A null prefix counts as empty. A
		// filter that is missing or has no parameters fails with MappingException.
		while (definition == null && type != null) {
			String filterName = (name == null ? "" : name) + type.getName() + "Filter";
			// Requires the session factory to have been built by a SessionContext instance.
			// (stock Hibernate throws for a filter it doesn't have)
			try {
				definition = SessionContext.getSessionFactory().getFilterDefinition(filterName);
			} catch (HibernateException e) {
				definition = null;
			}
			type = type.getSuperType();
		}
		
		/*
		 * fail if no filter was found
		 * or it has no parameters to bind
		 */
		if (definition == null || definition.getParameterTypes().size() == 0)
			throw new MappingException("Filter '" + name + "' is not found in type: " + this.type);

		// set filter definition
		this.definition = definition;
		
		// populate arguments
		// (stock filter definitions give the parameter types, here named by their type names)
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (Object parameter : definition.getParameterNames())
			parameters.put((String) parameter, definition.getParameterType((String) parameter).getName());
		if (arguments != null) {
			for (Map.Entry<String, Object> argument : arguments.entrySet()) {
				// A '$' in a key stands for '.' in the parameter name, so key a$b matches
				// parameter a.b. Removing the parameter lets each one match once, so keys a$b and
				// a.b together fail on the second.
				String type2 = parameters.remove(argument.getKey().replace('$', '.'));
				if (type2 != null) {
					// Kept under the caller's key; applyParameters turns any '.' back into '$'
					// when naming the query parameter.
					implicitArguments
							.put(argument.getKey(), new TypedValue(TypeFactory.basic(type2), argument.getValue(), EntityMode.POJO));
				}
				else
					throw new MappingException("Filter '" + name + "' doesn't have corresponding parameter for argument: "
							+ argument.getKey());
			}
		}
		
		// Only parameters left without an argument are passed on, so the type binds those from the
		// instance.
		explicitParameters = this.type.getParameters(definition.getFilterName(), parameters);
	}

	/* (non-Javadoc)
	 * @see com.torvaren.configurator.AbstractPredicate#toWhereString()
	 */
	@Override
	public String toWhereString() {
		// return just default filter condition
		// with out all other filters defined in the hierarchy
		// and without its ordering
		int order = getOrder();
		return order < 0 ? definition.getDefaultFilterCondition()
			: definition.getDefaultFilterCondition().substring(0, order);
	}

	/**
	 * Stock filter definitions have no order of their own: an ordering is written at the end of
	 * the condition ("x = :x order by name"). Returns where it starts, or -1.
	 */
	private int getOrder() {
		return definition.getDefaultFilterCondition().toLowerCase().lastIndexOf(" order by ");
	}

	/* (non-Javadoc)
	 * @see com.torvaren.configurator.AbstractPredicate#toWhereWithOrderString()
	 */
	@Override
	public String toWhereWithOrderString() {
		return definition.getDefaultFilterCondition();
	}

	public Attribute[] getParameters() {
		return explicitParameters;
	}

	/* (non-Javadoc)
	 * @see com.torvaren.configurator.AbstractPredicate#applyParameters(org.hibernate.Query)
	 */
	@Override
	public final void applyParameters(Query query) {
		// for controls set parameter as usual
		for(AbstractAttribute<?> attribute : explicitParameters)
			if (attribute != null)
				attribute.setParameter(query, instance);
		
		// for filters
		for(Map.Entry<String, TypedValue> arg : implicitArguments.entrySet())
			query.setParameter(arg.getKey().replace('.', '$'), arg.getValue().getValue(), arg.getValue().getType());
	}

	@Override
	public String toString() {
		return "filter " + definition + " (" + type + ')';
	}

}
