/*
 * Hibernate lazy initializer for configurator instances. It reports DynamicInstance as the
 * persistent class for every proxy, and getInstance loads the target through getImplementation, so
 * the row is fetched on first use.
 */
package com.torvaren.configurator.proxy;

import com.torvaren.configurator.AbstractInstance;
import com.torvaren.configurator.DynamicInstance;

import java.io.Serializable;

import org.hibernate.engine.SessionImplementor;
import org.hibernate.proxy.AbstractLazyInitializer;

public final class InstanceLazyInitializer extends AbstractLazyInitializer implements Serializable {

    public InstanceLazyInitializer(SessionImplementor session, String entityName, Serializable id) {
        super(entityName, id, session);
    }

    public boolean isInitialized() {
        return !isUninitialized();
    }

    public Class getPersistentClass() {
        return DynamicInstance.class;
    }

    public AbstractInstance getInstance() {
        // If the loaded entity is not an AbstractInstance, the cast throws ClassCastException.
        return (AbstractInstance) getImplementation();
    }

}
