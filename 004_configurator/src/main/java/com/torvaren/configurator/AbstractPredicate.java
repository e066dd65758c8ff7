/*
 * Runs an HQL query for the instances of a predictable type; subclasses supply the WHERE text, the
 * WHERE plus ORDER BY text and the parameter binding. getInstances builds "SELECT this FROM <type>
 * AS this" with an optional WHERE. With a positive page size it first counts the matches and wraps
 * the query in a pageable collection; otherwise it returns the full list.
 */
package com.torvaren.configurator;

import com.torvaren.configurator.collection.PageableInstanceCollection;
import com.torvaren.configurator.context.SessionContext;

import java.io.Serializable;
import java.util.Collection;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.Predicate;
import org.hibernate.Query;

/**
 * The abstract predicate.
 * 
 */
public abstract class AbstractPredicate
	implements Predicate, Serializable {

	protected final AbstractPredictableType type;

	protected String hql = null;
	protected boolean changed = false;
	
	private int pageSize = 0;

	public AbstractPredicate(Type baseType) {
		// The cast fails for any base type that is not an AbstractPredictableType.
		this.type = (AbstractPredictableType)baseType;
	}

	/**
	 * Returns this for chaining; zero or a negative size means no paging.
	 */
	public Predicate setPageSize(int size) {
		this.pageSize = size;
		return this;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Return WHERE clause
	 */
	public abstract String toWhereString();
	
	/**
	 * Return WHERE clause and ORDER BY clause
	 */
	public abstract String toWhereWithOrderString();

	public abstract void applyParameters(Query query);

	/**
	 * The base body does nothing, so ordering comes only from toWhereWithOrderString unless a
	 * subclass overrides this.
	 */
	public void orderBy(Attribute... attribute) {
	}

	public final Collection<Instance> getInstances() {
		String whereString = toWhereString();
		StringBuilder buf = null;

		String hqlString = null;
		Query query = null;
		int size;
		
		// The count query uses the WHERE text without ORDER BY and binds the same parameters; an
		// unpaged query gets size -1 and skips the count.
		if(pageSize > 0) {
			// size query
			buf = new StringBuilder("SELECT count(*) FROM ");
	
			buf.append(type.getName()).append(" AS this");
			if(whereString != null) {
				buf.append(" WHERE ").append(whereString);
			}
			hqlString = buf.toString();
			
			query = SessionContext.getSession().createQuery(hqlString);
			applyParameters(query);
			size = (Integer)query.iterate().next();
		} else {
			size = -1;
		}
		// Zero matches returns an empty pageable collection without running the second query; this
		// only happens when paging, since an unpaged size is -1.
		if(size == 0) {
			return new PageableInstanceCollection();
		}
		
		whereString = toWhereWithOrderString();
		buf = new StringBuilder("SELECT this FROM ");

		buf.append(type.getName()).append(" AS this");
		if(whereString != null) {
			buf.append(" WHERE ").append(whereString);
		}
		hqlString = buf.toString();

		query = SessionContext.getSession().createQuery(hqlString);
		applyParameters(query);
		
		if(pageSize <= 0) {
			return query.list();
		} else {
			// The collection gets the row count so it can page without counting again.
			PageableInstanceCollection collection = new PageableInstanceCollection(query, size);
			if(pageSize>0) {
				collection.setPageSize(pageSize);
			}
			return collection;
		}
	}
}
