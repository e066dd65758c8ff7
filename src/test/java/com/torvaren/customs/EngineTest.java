/*
 * Drives the engine's document commands through a client and checks what they did by reading the
 * database directly through Database. Each test gives its own context ids (cid), so a document
 * opened by create or edit in one call is the one the later save or update calls of the same
 * client act on.
 */
package com.torvaren.customs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The engine's own commands: a document is created in a context, filled and saved from the
 * request, and opened again.
 */
public class EngineTest {

	@Test
	public void createsSavesAndOpensADocument() throws Exception {
		Client client = Client.admin();
		// The save in the same cid writes the document just created; finding exactly one ENG-1 row
		// proves it was inserted once.
		client.call("create", "cid", "s_engine", "typeName", "UserTSCostClassifier");
		client.call("save", "cid", "s_engine", "code", "ENG-1", "name", "Engine test");
		assertEquals(200, client.status());
		List<Object[]> rows = Database.rows("select id from UserTSCost where code = 'ENG-1'");
		assertEquals(1, rows.size());

		// The id read back by SQL reopens the saved row in a new context, so the second save must
		// update it rather than add a row.
		client.call("edit", "cid", "s_engine2", "typeName", "UserTSCostClassifier", "iid", rows.get(0)[0].toString());
		client.call("save", "cid", "s_engine2", "name", "Engine test 2");
		assertEquals("Engine test 2", Database.rows("select name from UserTSCost where code = 'ENG-1'").get(0)[0]);

		// No document was ever opened under this cid, so the update has nothing to act on and must
		// fail with a server error.
		client.call("update", "cid", "s_nothing_open", "name", "x");
		assertTrue(client.status() >= 500);
	}

	@Test
	public void opensAContextAgainUnderItsOwnId() throws Exception {
		Client client = Client.admin();
		client.call("create", "cid", "s_engine3", "typeName", "UserTSCostClassifier");
		// The second create uses one id as both context and child context (csc); the save must
		// still leave exactly one ENG-3 row.
		client.call("create", "cid", "s_engine3", "csc", "s_engine3", "typeName", "UserTSCostClassifier");
		client.call("save", "cid", "s_engine3", "code", "ENG-3", "name", "Engine test 3");
		assertEquals(200, client.status());
		assertEquals(1, Database.rows("select id from UserTSCost where code = 'ENG-3'").size());
	}
}
