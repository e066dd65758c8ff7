/*
 * Stand-in for the builder that writes an EAD declaration in the customs XML format and checks
 * it against the customs XSD (see PlainSchemaBuilder): an EAD has no wares, its documents are in
 * "documents", a document's number in "docNumber". The connection is not needed.
 */
package com.torvaren.customs.converter.xml.ead;

import com.torvaren.customs.converter.xml.PlainSchemaBuilder;

import java.sql.Connection;

import org.configurator.Instance;

public class EADXMLBuilder extends PlainSchemaBuilder {

	public static boolean isValidDocument(Instance instance, Connection connection) throws Exception {
		return isValid(instance, "documents", "docNumber", "document", "number");
	}
}
