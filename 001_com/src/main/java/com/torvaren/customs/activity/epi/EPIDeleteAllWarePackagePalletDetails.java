/*
 * Supplies EpiPackagePalletDetails as both the set name and the table name to the inherited
 * DeleteAllRecordsInAllWares logic.
 */
package com.torvaren.customs.activity.epi;

import com.torvaren.customs.activity.DeleteAllRecordsInAllWares;

public class EPIDeleteAllWarePackagePalletDetails extends DeleteAllRecordsInAllWares{
	@Override
    protected String getSetName() {
        return "EpiPackagePalletDetails";
    }

    @Override
    protected String getTableName() {
        return "EpiPackagePalletDetails";
    }
}
