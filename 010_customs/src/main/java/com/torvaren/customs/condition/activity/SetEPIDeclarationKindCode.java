package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.Util;

import java.util.Collection;

import org.configurator.Instance;

/**
 * The kind of customs declaration of a preliminary information (EPI) document: a transit
 * declaration, "ТТ" (the controls of the EPI consignments require it), on the document and on
 * its main consignments.
 */
public class SetEPIDeclarationKindCode {

	private static final String TRANSIT = "ТТ";

	public static void set(Instance dec) {
		Util.set(dec, TRANSIT, "declarationKindCode");
		Collection<Instance> col = Util.getCollection(dec, "wareMainConsignment");
		if (col != null) {
			for (Instance in : col) {
				Util.set(in, TRANSIT, "declarationKindCode");
			}
		}
	}
}
