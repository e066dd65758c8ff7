package com.torvaren.customs.control.neo.engine;

import com.torvaren.customs.util.TypeConverter;

import org.configurator.Instance;

/**
 * Converts a document into a document of another kind by attribute name (see TypeConverter): its
 * values, components and references, and each element of its collections into a new element of
 * the target collection. Items chosen by the user restrict the wares collection, and the
 * collection that holds them, to those items; an empty choice copies no wares. The caller stores
 * the target.
 */
public class ConvertRule {

	public void convert(Instance from, Instance to, Instance[] specific) {
		new TypeConverter(from, to, specific).convertTypes(null, from, to);
	}
}
