package com.torvaren.configurator.proxy;

import com.torvaren.configurator.AbstractType;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.ProxyFactory;

public class InstanceProxyFactory implements ProxyFactory {
	
	private final AbstractType type;
	
	public InstanceProxyFactory(AbstractType type) {
		this.type = type;
	}

	/**
	 * Each call builds a new proxy with its own initializer, keyed by the type's name and the same
	 * id.
	 */
	@Override public HibernateProxy getProxy(SessionImplementor session, Serializable id) throws HibernateException {
		return new ProxyInstance(type, id, new InstanceLazyInitializer(session, type.getName(), id));
	}
	
}
