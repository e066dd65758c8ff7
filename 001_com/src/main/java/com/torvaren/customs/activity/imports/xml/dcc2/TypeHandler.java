package com.torvaren.customs.activity.imports.xml.dcc2;

/**
 * First pass of the DTS-2 import: the scheme, as for DTS-1. DTS-2 has one kind, so the result is
 * always "" (an ImportDts2Declaration).
 */
public class TypeHandler extends com.torvaren.customs.activity.imports.xml.dcc1.TypeHandler {

	public String getResult() {
		return "";
	}
}
