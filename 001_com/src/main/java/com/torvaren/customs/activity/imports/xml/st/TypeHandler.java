package com.torvaren.customs.activity.imports.xml.st;

/**
 * First pass of the ST import: the kind is the customs procedure (stat:CustomsProcedure), "ИМ"
 * giving "Im" and "ЭК" giving "Ex", so the declaration is an STIm or an STEx.
 */
public class TypeHandler extends com.torvaren.customs.activity.imports.xml.TypeHandler {

	public TypeHandler() {
		super("stat:CustomsProcedure");
	}

	public String getResult() {
		String procedure = super.getResult();
		if ("ИМ".equals(procedure))
			return "Im";
		if ("ЭК".equals(procedure))
			return "Ex";
		return procedure;
	}
}
