package com.torvaren.configurator.predicate;

import com.torvaren.configurator.AbstractPredicate;

import org.configurator.Attribute;
import org.configurator.Type;
import org.hibernate.Query;

/**
 * Predicate to select only current instance.
 */
public class MePredicate extends AbstractPredicate {

	/**
	 * Creates a new instance.
	 * @param type
	 */
	public MePredicate(Type type) {
		super(type);
	}

	/* (non-Javadoc)
	 * @see com.torvaren.configurator.AbstractPredicate#toWhereString()
	 */
	@Override
	public String toWhereString() {
		// Returns null rather than an empty string; this predicate adds no condition.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.torvaren.configurator.AbstractPredicate#toWhereWithOrderString()
	 */
	@Override
	public String toWhereWithOrderString() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.torvaren.configurator.AbstractPredicate#applyParameters(org.hibernate.Query)
	 */
	@Override
	public void applyParameters(Query query) {
		// do nothing
	}

	public Attribute[] getParameters() {
		// Every attribute of the type is reported as a parameter, although applyParameters binds
		// none.
		return type.getAttributes();
	}

	@Override
	public String toString() {
		return "me (" + type + ')';
	}

}
