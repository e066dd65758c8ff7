package com.torvaren.customs.control.neo.engine;

import com.torvaren.customs.util.TypeConverter;
import com.torvaren.customs.util.Util;

import org.configurator.Instance;

/**
 * Converts a document into a document of another kind by attribute name (see TypeConverter): its
 * values, components and references, and each element of its collections into a new element of
 * the target collection. Items chosen by the user restrict the wares collection, and the
 * collection that holds them, to those items; an empty choice copies no wares. The caller stores
 * the target.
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
		new TypeConverter(from, to, specific).convertTypes(null, from, to);
	}
}
