package com.torvaren.configurator.proxy;

import com.torvaren.configurator.AbstractInstance;
import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.DynamicValue;

import java.io.Serializable;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Value;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

public class ProxyInstance extends AbstractInstance implements HibernateProxy, Instance, Serializable {
	
	private final InstanceLazyInitializer initializer;

    public ProxyInstance(AbstractType type, Serializable id, InstanceLazyInitializer lazyInitializer) {
    	// The id is cast to Long, so any other Serializable id throws ClassCastException here.
    	super(type, (Long) id);
    	initializer = lazyInitializer;
    }

    @Override public final AbstractType getType() {
    	// Without extender types the declared type is returned and nothing loads. With them, the
    	// loaded instance's own type is returned, which may be an extending type.
    	return type.hasExtenderTypes() ? initializer.getInstance().getType() : type;
    }

	public final boolean isInitialized() {
		return initializer.isInitialized();
	}

	@Override
	public void setParentInstance(AbstractInstance parentInstance) {
		initializer.getInstance().setParentInstance(parentInstance);
	}

	public LazyInitializer getInitializer() {
		return initializer;
	}

	public LazyInitializer getHibernateLazyInitializer() {
		return initializer;
	}

	/**
	 * During serialization the proxy itself is written and no separate replacement object is
	 * substituted.
	 */
	public Object writeReplace() {
		return this;
	}

	public void store() {
		initializer.getInstance().store();
	}

	@Override
	public Instance clone() {
		return initializer.getInstance().clone();
	}

	public void delete() {
		initializer.getInstance().delete();
	}
	
	public String[] getAnnotation(String propertyName) {
		// This goes through getType, so it loads the instance only when the type has extender
		// types.
		return getType().getAnnotation(propertyName);
	}
	
	public String[] getAnnotation(String propertyName, boolean isHierarchical) {
		return getType().getAnnotation(propertyName, isHierarchical);
	}
	
	public <V> Value<V> getValue(Attribute<V> attribute) {
		return initializer.getInstance().getValue(attribute);
	}	

	public void copy(Instance source) {
		initializer.getInstance().copy(source);
	}
	
	@Override
	public DynamicValue getValueByIndex(int index) {
		return initializer.getInstance().getValueByIndex(index);
	}
	
	@Override
	public AbstractInstance getParent() {
		return initializer.getInstance().getParent();
	}
	
	public Value[] getValues() {
		return initializer.getInstance().getValues();
	}
	
	@Override public final void setUpdated(boolean updated) {
		// The flag is set on both the proxy and the loaded instance, so both report the same
		// state, and this call always forces a load.
		super.setUpdated(updated);
		initializer.getInstance().setUpdated(updated);
    }
    
}
