package com.torvaren.customs.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Copies a document (a declaration, a ware ...) into a new instance of the same or another type,
 * its collections included: by attribute name, each element into a new instance of the target
 * collection's element type (its own type when that fits). An element held by two collections
 * of the document is copied once. References of the document itself are kept only when
 * withReferences is set; those of the elements never are, the target collection sets their owner.
 * The short and the full copy differ only in what the callers do afterwards. Items chosen by the
 * user (a conversion into another kind) restrict the wares collection of the document, and any
 * other collection of it that holds one of them, to those items; an empty choice copies no wares.
 */
public class TypeConverter {

	private final boolean withReferences;

	/**
	 * The target and the element copies made, in the order they must be stored.
	 */
	private final List<Instance> created = new ArrayList<Instance>();

	private final Map<Instance, Instance> copies = new HashMap<Instance, Instance>();

	/**
	 * The chosen items, null for all.
	 */
	private Set<Instance> chosen;

	public TypeConverter(Instance from, Instance to) {
		this(from, to, false, false);
	}

	public TypeConverter(Instance from, Instance to, boolean withReferences, boolean isFullCopy) {
		this.withReferences = withReferences;
	}

	/**
	 * A conversion into another kind (ConvertRule): with the document's references, restricted to
	 * the chosen items (null for all).
	 */
	public TypeConverter(Instance from, Instance to, Instance[] chosen) {
		this(from, to, true, false);
		this.chosen = chosen == null ? null : new HashSet<Instance>(Arrays.asList(chosen));
	}

	public Instance convertTypes(HttpServletRequest request, Instance from, Instance to) {
		created.add(to);
		convert(from, to, withReferences, chosen);
		return to;
	}

	/**
	 * Stores the target, then the element copies.
	 */
	public void store() {
		for (Instance in : created) {
			in.store();
		}
	}

	@SuppressWarnings("unchecked")
	private void convert(Instance from, Instance to, boolean references, Set<Instance> chosen) {
		if (references) {
			Util.copy(from, to);
		} else {
			Util.copyWithoutRef(from, to);
		}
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
				if (!restricted || chosen.contains(value)) {
					target.add(type == null ? value : copy((Instance) value, type));
				}
			}
		}
	}

	private Instance copy(Instance element, Type type) {
		Instance copy = copies.get(element);
		if (copy == null) {
			// The element keeps its own type when that fits the target collection.
			copy = Util.instanceOfImpl(element.getType(), type.getName()) ? element.getType().newInstance()
					: type.newInstance();
			copies.put(element, copy);
			created.add(copy);
			convert(element, copy, false, null);
		}
		return copy;
	}
}
