/*
 * Wraps a configurator Instance and reads its named attributes through Util.get, either as a
 * String via get or cast to a specific boxed type. setInstance lets one object be reused for
 * another Instance.
 */
package com.torvaren.customs.report;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Date;

import org.configurator.Instance;
import org.configurator.Type;

public class Product extends Format {

	protected Type type = null;
	protected Instance ins = null;

	public Product(Type theType, Instance in) {
		type = theType;
		ins = in;
	}

	public String get(String name) {
		return c(Util.get(ins, name));
	}

	public String get(Instance tmpInstance, String name) {
		return c(Util.get(tmpInstance, name));
	}

	public Object getValue(String name) {
		return Util.get(ins, name);
	}

	/**
	 * Each typed getter casts without checking, so an attribute of another type throws
	 * ClassCastException, and a null value stays null.
	 */
	public Integer getInteger(String name) {
		return (Integer) Util.get(ins, name);
	}
	
	public Date getDate(String name) {
		return (Date) Util.get(ins, name);
	}

	public Short getShort(String name) {		
		return (Short) Util.get(ins, name);
	}
	
	public Double getDouble(String name) {		
		return (Double) Util.get(ins, name);
	}

	public Double getDouble(Instance tmpInstance, String name) {		
		return (Double) Util.get(tmpInstance, name);
	}

	/**
	 * Unlike getDouble, this returns 0.0 for a null value.
	 */
	public Double getZeroDouble(String name) {
		Double tmp = (Double) Util.get(ins, name);
		if(tmp == null) return new Double(0);
		else return tmp;
	}
	
	public Float getFloat(String name) {
		return (Float) Util.get(ins, name);
	}

	public Boolean getBoolean(String name) {
		return (Boolean) Util.get(ins, name);
	}

	public boolean isTrue(String name) {
		Boolean tmp = (Boolean) Util.get(ins, name);
		return tmp == null ? false : tmp.booleanValue();
	}

	/**
	 * Both isTrue and isFalse return false for a null value, so neither is the negation of the
	 * other.
	 */
	public boolean isFalse(String name) {
		Boolean tmp = (Boolean) Util.get(ins, name);
		return tmp == null ? false : !tmp.booleanValue();
	}
	
	public void setInstance(Instance in) {
		ins = in;
	}
	
	public Instance getInstance() {
		return ins;
	}
	
	public void setType(Type t) {
		type = t;
	}
}
