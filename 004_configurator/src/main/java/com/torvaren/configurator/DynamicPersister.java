package com.torvaren.configurator;

import org.configurator.Instance;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.cache.CacheConcurrencyStrategy;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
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
}
