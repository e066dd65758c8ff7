/*
 * Supplies the superclass with PDPresentedDocument as both its set name and its table name.
 */
package com.torvaren.customs.activity;

public class PDDeleteAllWareDocs extends DeleteAllRecordsInAllWares {

	protected String getSetName() {
		return "PDPresentedDocument";
	}

	protected String getTableName() {
		return "PDPresentedDocument";
	}	
}
