/*
 * Stand-in for the builder that writes an ST declaration in the customs XML format and checks it
 * against the customs XSD (see PlainSchemaBuilder): its wares are in "wares", a ware's commodity
 * code in "nomenclature.code".
 */
package com.torvaren.customs.converter.xml.st;

import com.torvaren.customs.converter.xml.PlainSchemaBuilder;

import org.configurator.Instance;

public class StXMLBuilder extends PlainSchemaBuilder {

	public static boolean isValidDocument(Instance instance) throws Exception {
		return isValid(instance, "wares", "nomenclature.code");
	}
}
