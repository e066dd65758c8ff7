/*
 * Hibernate proxy factory bound to one configurator type. Each getProxy call builds a
 * ProxyInstance for the given id and pairs it with a new InstanceLazyInitializer, using the type's
 * name as the entity name, so every proxy from one factory shares the same declared type.
 */
package com.torvaren.configurator.proxy;

import com.torvaren.configurator.AbstractType;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.ProxyFactory;
import org.hibernate.type.AbstractComponentType;

public class InstanceProxyFactory implements ProxyFactory {
	
	private final AbstractType type;
	
	public InstanceProxyFactory(AbstractType type) {
		this.type = type;
	}

	/**
	 * Nothing is recorded here, because getProxy relies only on the type given to the constructor
	 * and ignores the class and interface data passed in.
	 */
	public void postInstantiate(String entityName, Class persistentClass, Set interfaces, Method getIdentifierMethod,
			Method setIdentifierMethod, AbstractComponentType componentIdType) throws HibernateException {
	}

	@Override public HibernateProxy getProxy(Serializable id, SessionImplementor session) throws HibernateException {
		return new ProxyInstance(type, id, new InstanceLazyInitializer(session, type.getName(), id));
	}
	
}
