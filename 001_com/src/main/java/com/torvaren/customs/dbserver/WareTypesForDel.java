package com.torvaren.customs.dbserver;

/**
 * Kinds of documents whose ware tables are cleared when the documents are deleted (see
 * ServerDBHelper.getTablesWithWareIds).
 */
public enum WareTypesForDel {
	DT, TD, DCC1, FCCP, EPI
}
