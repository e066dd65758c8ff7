package com.torvaren.configurator;

import java.io.Serializable;

import org.configurator.Instance;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.StaleStateException;
import org.hibernate.cache.CacheConcurrencyStrategy;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.SingleTableEntityPersister;

/**
 * Persister of the dynamic types. All instances share one Java class, so stock Hibernate cannot
 * tell a subtype's instance by its class: the instance's own type names its persister.
 */
public class DynamicPersister extends SingleTableEntityPersister {

	public DynamicPersister(PersistentClass persistentClass, CacheConcurrencyStrategy cache,
			SessionFactoryImplementor factory, Mapping mapping) throws HibernateException {
		super(persistentClass, cache, factory, mapping);
	}

	@Override
	public EntityPersister getSubclassEntityPersister(Object instance, SessionFactoryImplementor factory,
			EntityMode entityMode) {
		if (!hasSubclasses() || !(instance instanceof Instance)) {
			return super.getSubclassEntityPersister(instance, factory, entityMode);
		}
		return factory.getEntityPersister(((Instance) instance).getName());
	}

	/**
	 * A row that is gone already counts as deleted. The program deletes rows by SQL of its own
	 * (delete from X where ware in ...) and then empties the collection that held them, whose
	 * orphans the session then deletes a second time.
	 */
	@Override
	public void delete(Serializable id, Object version, Object object, SessionImplementor session)
			throws HibernateException {
		try {
			super.delete(id, version, object, session);
		} catch (StaleStateException e) {
			// no row left to delete
		}
	}

	/**
	 * A row that is gone is not written again. The program deletes documents by SQL of its own
	 * (delete from Instance where id in ...) while the instances stay in the session, which
	 * writes them back when it flushes.
	 */
	@Override
	public void update(Serializable id, Object[] fields, int[] dirtyFields, boolean hasDirtyCollection,
			Object[] oldFields, Object oldVersion, Object object, Object rowId, SessionImplementor session)
			throws HibernateException {
		try {
			super.update(id, fields, dirtyFields, hasDirtyCollection, oldFields, oldVersion, object, rowId, session);
		} catch (StaleStateException e) {
			// no row left to update
		}
	}
}
