package com.torvaren.customs.control.neo.engine;

import com.torvaren.customs.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Converts a document into a document of another kind by attribute name: the values, components
 * and references of the document, and each element of its collections into a new element of the
 * target collection (recursively, without references; the collection sets the owner). Items
 * chosen by the user restrict the wares collection, and the collection that holds them, to
 * those items; an empty choice copies no wares. The caller stores the target.
 */
public class ConvertRule {

	public void convert(Instance from, Instance to, Instance[] specific) {
		Set<Instance> chosen = specific == null ? null : new HashSet<Instance>(Arrays.asList(specific));
		Util.copy(from, to);
		copyCollections(from, to, chosen);
	}

	@SuppressWarnings("unchecked")
	private void copyCollections(Instance from, Instance to, Set<Instance> chosen) {
		for (Attribute attr : to.getType().getAttributes()) {
			Attribute source = from.getType().getAttribute(attr.getName());
			if (!attr.isMultiple() || source == null || !source.isMultiple()) {
				continue;
			}
			Collection<Object> values = (Collection<Object>) source.getValue(from).get();
			if (values == null) {
				continue;
			}
			boolean restricted = chosen != null
					&& ("wares".equals(attr.getName()) || !Collections.disjoint(values, chosen));
			Collection<Object> target = (Collection<Object>) attr.getValue(to).get();
			if (target == null) {
				Util.set(to, new ArrayList<Object>(), attr.getName());
				target = (Collection<Object>) attr.getValue(to).get();
			}
			Type type = attr.getValueType();
			for (Object value : values) {
				if (restricted && !chosen.contains(value)) {
					continue;
				}
				if (type == null) {
					target.add(value);
				} else {
					Instance element = (Instance) value;
					Instance copy = type.newInstance();
					Util.copyWithoutRef(element, copy);
					copyCollections(element, copy, null);
					target.add(copy);
				}
			}
		}
	}
}
