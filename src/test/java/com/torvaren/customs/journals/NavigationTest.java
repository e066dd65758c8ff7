package com.torvaren.customs.journals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import org.junit.Test;

/**
 * Moving between the wares of a declaration and re-sorting them.
 */
public class NavigationTest {

	/**
	 * The ware form moves two wares on; the documents of the ware it shows then are the
	 * ones re-sorted. A move by 0 is refused.
	 */
	@Test
	public void nextWareMovesTheFormToAnotherWare() throws Exception {
		Sql.load("nextWare");
		Client client = Client.admin();
		client.call("edit", "cid", "s_nextWare", "typeName", "DTIm40", "iid", "811020001");
		client.call("edit", "cid", "s_nextWare", "csc", "s_nextWareForm", "typeName", "DTIm40Ware", "iid", "811020011");
		client.call("nextWare", "cid", "s_nextWareForm", "index", "2");
		assertEquals(200, client.status());
		client.call("indexesResorter", "cid", "s_nextWareForm", "typeChild", "DTPresentedDocument", "sortby", "prDocumentNumber");
		assertEquals(5, Database.value("select sortIndex from DTPresentedDocument where id = 811020021"));
		assertEquals(1, Database.value("select sortIndex from DTPresentedDocument where id = 811020023"));

		String answer = client.call("nextWare", "cid", "s_nextWareForm", "index", "0");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("Index==0"));
	}

	/** The wares sorted by description, descending, are numbered anew from 1. */
	@Test
	public void waresAreSortedAndNumberedAnew() throws Exception {
		Sql.load("sortWares");
		Client client = Client.admin();
		client.call("edit", "cid", "s_sortWares", "typeName", "DTIm40", "iid", "811030001");
		client.call("indexesResorter", "cid", "s_sortWares", "typeChild", "wares", "sortby", "description", "mode", "desc");
		assertEquals(200, client.status());
		StringBuilder order = new StringBuilder();
		for (Object[] row : Database.rows("select description from DTWare where declaration = 811030001 order by sortIndex")) {
			order.append(row[0]).append(' ');
		}
		assertEquals("Screws Nuts Bolts ", order.toString());
	}
}
