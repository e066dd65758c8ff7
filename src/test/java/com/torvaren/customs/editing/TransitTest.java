/*
 * Runs commands of a TD transit declaration and checks the rows they leave by SQL. Each test loads
 * its rows with Rows.load before Client.admin() signs in, then opens the declaration with edit in
 * its own context. The package test also opens a ware in a child context (csc) and runs its
 * command there. Rows are compared as text built by WaresTest.join, so each expected string lists
 * the columns in the query's order, separated by blanks.
 */
package com.torvaren.customs.editing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import org.junit.Test;

/**
 * Commands of a TD (transit) declaration.
 */
public class TransitTest {

	/** The package and pallet rows of all wares are deleted (WareIdToDel=ALL). */
	@Test
	public void packagePalletRowsOfAllWaresAreDeleted() throws Exception {
		Rows.load("packagePalletRows");
		Client client = Client.admin();
		client.call("edit", "cid", "s_packagePallets", "typeName", "TDTr", "iid", "707060001");
		// The delete command runs in this child context, the ware's, not in the declaration's.
		client.call("edit", "cid", "s_packagePallets", "csc", "s_packagePalletsWare", "typeName", "TDTrWare", "iid", "707060011");
		// without WareIdToDel the command refuses and deletes nothing
		String answer = client.call("tdDeleteAllWarePackagePalletDetails", "cid", "s_packagePalletsWare");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("deleteSetIdName"));
		// Three rows are left after the refused call, so it deleted nothing before it failed.
		assertEquals(3, count());
		// With ALL the rows of every ware of the declaration go, not only those of the opened ware
		// 707060011.
		client.call("tdDeleteAllWarePackagePalletDetails", "cid", "s_packagePalletsWare", "WareIdToDel", "ALL");
		assertEquals(200, client.status());
		assertEquals(0, count());
	}

	/** One guarantee row (measure 03) per distinct presented document of mode 07035. */
	@Test
	public void guaranteesAreAddedFromPresentedDocuments() throws Exception {
		Rows.load("guaranteeDocs");
		Client client = Client.admin();
		client.call("edit", "cid", "s_guarantees", "typeName", "TDTr", "iid", "707110001");
		client.call("tdAddDocToGuarantee", "cid", "s_guarantees");
		assertEquals(200, client.status());
		// A "|" follows every row, the last one included, so the expected string ends with "|".
		StringBuilder s = new StringBuilder();
		for (Object[] row : Database.rows("select sortIndex, measureCode, docNumber, docDate from TDGuarantee"
				+ " where declaration = 707110001 order by sortIndex")) {
			s.append(WaresTest.join(row)).append('|');
		}
		assertEquals("1 03 G-1 2024-03-01|2 03 G-2 2024-03-02|", s.toString());
	}

	/** The flat search fields take the first consignment, carrier, driver and transport. */
	@Test
	public void searchFieldsAreFilled() throws Exception {
		Rows.load("transitSearchFields");
		Client client = Client.admin();
		client.call("edit", "cid", "s_searchFields", "typeName", "TDTr", "iid", "707120001");
		client.call("tdSetTransportId", "cid", "s_searchFields");
		assertEquals(200, client.status());
		// All five columns come from the one declaration row, so each source row must have given
		// its first entry.
		assertEquals("Sender Ltd Recipient JSC Carrier LLC Ivanov AB1234-7", WaresTest.join(Database.rows(
				"select senderName2, recipientName2, carrierName2, driverSurname2, daTransportIdentifier"
				+ " from TDDeclaration where id = 707120001").get(0)));
	}

	private static int count() throws Exception {
		// Pallet rows point at a ware, not at the declaration, so the join through TDWare counts
		// the rows of all its wares.
		return Database.rows("select p.id from TDPackagePalletDetails p join TDWare w on p.ware = w.id"
				+ " where w.declaration = 707060001").size();
	}
}
