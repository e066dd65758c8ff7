package com.torvaren.customs.activity.imports.xml.fccp;

/**
 * First pass of the FCCP (KTS) import: a KTSout_CU document is an FccpDeclaration.
 */
public class TypeHandler extends com.torvaren.customs.activity.imports.xml.TypeHandler {

	public TypeHandler() {
		super("KTSout_CU:KTSout_CU");
	}

	public String getResult() {
		return isFound() ? "FccpDeclaration" : null;
	}
}
