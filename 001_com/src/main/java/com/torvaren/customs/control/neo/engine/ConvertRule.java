package com.torvaren.customs.control.neo.engine;

import com.torvaren.customs.util.TypeConverter;
import com.torvaren.customs.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.configurator.Attribute;
import org.configurator.Instance;

/**
 * Converts a document into a document of another kind by attribute name (see TypeConverter): its
 * values, components and references, and each element of its collections into a new element of
 * the target collection. Items chosen by the user restrict the wares collection, and the
 * collection that holds them, to those items; an empty choice copies no wares. The items are
 * chosen on the first document converted; in the others the items of the same kind and number
 * (a ware's wareIndex, another item's sortIndex) count as chosen. The caller stores the target.
 * <p>
 * A conversion into or out of a kind whose conversion ConvertKindToKind writes out field by field
 * (it builds the wares, consignments and documents of the target itself) copies only the values,
 * components and references of the document, so those lists are not made twice.
 */
public class ConvertRule {

	private static final String[] BY_HAND = { "EpiDeclaration", "VDTDeclaration", "PDDeclaration",
			"EADDeclaration", "ECDeclaration" };

	public void convert(Instance from, Instance to, Instance[] specific) {
		for (String kind : BY_HAND) {
			if (Util.instanceOf(from, kind) || Util.instanceOf(to, kind)) {
				Util.copy(from, to);
				return;
			}
		}
		new TypeConverter(from, to, specific == null ? null : items(from, specific)).convertTypes(null, from, to);
	}

	@SuppressWarnings("unchecked")
	private static Instance[] items(Instance from, Instance[] specific) {
		List<Instance> items = new ArrayList<Instance>();
		for (Attribute attr : from.getType().getAttributes()) {
			if (!attr.isMultiple() || attr.getValueType() == null) {
				continue;
			}
			Collection<Instance> values = (Collection<Instance>) attr.getValue(from).get();
			for (Instance item : values == null ? new ArrayList<Instance>() : values) {
				for (Instance chosen : specific) {
					if (chosen.equals(item) || chosen.getType().equals(item.getType())
							&& number(chosen) != null && number(chosen).equals(number(item))) {
						items.add(item);
						break;
					}
				}
			}
		}
		return items.toArray(new Instance[0]);
	}

	private static Object number(Instance item) {
		String key = Util.isAvailable(item.getType(), "wareIndex") ? "wareIndex" : "sortIndex";
		return Util.isAvailable(item.getType(), key) ? Util.get(item, key) : null;
	}
}
