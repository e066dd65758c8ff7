package com.torvaren.ujs.engine.tag;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;

import java.util.Collection;
import java.util.Enumeration;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * An instance of a type as a page shows and edits it. Request parameters named by attribute
 * paths, after the prefix and a dot when the form has a prefix, are the values of its fields.
 */
public class Form {

	private Type type;

	private Instance instance;

	private final String prefix;

	public Form(Type type, Instance instance) {
		this(type, instance, (String) null);
	}

	public Form(Type type, Instance instance, String prefix) {
		this.type = type;
		this.instance = instance;
		this.prefix = prefix;
	}

	/**
	 * The flag is not used by the engine.
	 */
	public Form(Type type, Instance instance, boolean flag) {
		this(type, instance);
	}

	public Instance getInstance() {
		return instance;
	}

	public void setInstance(Instance instance) {
		this.instance = instance;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * The prefix of the parameter names, null when there is none.
	 */
	public String getPrefix() {
		return prefix;
	}

	public Attribute getAttribute(String path) {
		return type.getAttribute(path);
	}

	/**
	 * The value at the attribute path.
	 */
	public Object getValue(String path) {
		return Util.get(instance, path);
	}

	/**
	 * The value at the attribute path as text (see {@link Format#c(Object)}).
	 */
	public String getStaticText(String path) {
		return Format.c(getValue(path));
	}

	/**
	 * Whether the value at the attribute path is true; an empty value is false.
	 */
	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(getValue(path));
	}

	/**
	 * The name of the child type of a collection attribute, that is the attribute path itself.
	 */
	public String getChildTypeName(String attribute) {
		return attribute;
	}

	/**
	 * A form over the instances of a collection attribute.
	 */
	@SuppressWarnings("unchecked")
	public CollectionForm getCollection(String attribute) {
		return new CollectionForm((Collection<Instance>) getValue(attribute),
				getAttribute(attribute).getValueType());
	}

	public void store() {
		instance.store();
	}

	/**
	 * Copies the parameters named by this form's prefix onto the instance.
	 */
	public void update(Parameters param) {
		update(param, prefix);
	}

	/**
	 * Copies the parameters named by the prefix and a dot (or without one when the prefix is null
	 * or empty) and an attribute path onto the instance. Their text is converted to the class of
	 * the attribute ({@link Format#b}). Only plain values are set: parameters that name no
	 * attribute, the identifier, references, components, collections and files are skipped.
	 */
	public void update(Parameters param, String prefix) {
		String start = prefix == null || prefix.length() == 0 ? "" : prefix + ".";
		for (Enumeration<String> names = param.getParametersNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			Object value = param.get(name);
			if (!name.startsWith(start) || !(value instanceof String || value instanceof String[])) {
				continue;
			}
			String path = name.substring(start.length());
			Attribute attribute;
			try {
				attribute = type.getAttribute(path);
			} catch (IllegalArgumentException e) {
				// a dotted name through an attribute that is no reference
				continue;
			}
			if (attribute == null || "id".equals(attribute.getName()) || attribute.isInstance()
					|| attribute.isComponent() || attribute.isMultiple()) {
				continue;
			}
			Util.set(instance, Format.b(attribute.getValueClass(), param.getParameterValue(name)), path);
		}
	}
}
