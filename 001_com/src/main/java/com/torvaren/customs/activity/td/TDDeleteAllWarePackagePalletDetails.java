/*
 * Supplies TDPackagePalletDetails as both the set name and the table name to
 * DeleteAllRecordsInAllWares.
 */
package com.torvaren.customs.activity.td;

import com.torvaren.customs.activity.DeleteAllRecordsInAllWares;

public class TDDeleteAllWarePackagePalletDetails extends DeleteAllRecordsInAllWares {
	@Override
	protected String getSetName() {
		return "TDPackagePalletDetails";
	}

	@Override
	protected String getTableName() {
		return "TDPackagePalletDetails";
	}
}
