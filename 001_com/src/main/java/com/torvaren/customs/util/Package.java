package com.torvaren.customs.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.configurator.Type;
import org.configurator.TypeFactory;

/**
 * The document kinds grouped into packages ("Декларация на товары", "ТД", ...). A type belongs to
 * the packages named by its "package" meta attribute; abstract types belong to none.
 */
public class Package {

	private final Map<String, Package> children = new LinkedHashMap<String, Package>();

	private final Map<String, Type> types = new LinkedHashMap<String, Type>();

	public static Package getRoot() {
		Package root = new Package();
		for (Type type : TypeFactory.newInstance().getTypes()) {
			String[] names = type.getAnnotation("package");
			if (names == null || type.isAbstract()) {
				continue;
			}
			for (String name : names) {
				Package pkg = root.children.get(name);
				if (pkg == null) {
					pkg = new Package();
					root.children.put(name, pkg);
				}
				pkg.types.put(type.getName(), type);
			}
		}
		return root;
	}

	/**
	 * The package of that name, or null.
	 */
	public Package getChildByName(String name) {
		return children.get(name);
	}
}
