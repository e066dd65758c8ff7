/*
 * Checks signing in with loginActivity and how the resulting session governs later commands. The
 * answers are compared as text: the JSON in the CDATA block carries a state, which these tests
 * expect to be 0 on success, 3 for a wrong password and 4 for a user without a contract, next to a
 * message. The other tests send commands from a client that never signed in, or from
 * Client.admin(), and expect status 500 with an UJSException in the body when the server refuses.
 */
package com.torvaren.customs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Signing in through loginActivity, as the desktop client does.
 */
public class LoginTest {

	@Test
	public void adminLogsInAndKeepsTheSession() throws Exception {
		Client client = new Client();
		String answer = client.call("loginActivity", "nick", "admin", "password", "admin", "version", "2.31");
		// The answer is also passed as the assertion message, so a failing run shows what the
		// server sent.
		assertTrue(answer, answer.contains("<json><![CDATA[{\"state\":0,\"jsessionid\":\""));
		// a later command runs in the same session
		assertTrue(client.call("availableUpdates", "cid", "s_manageUpdates", "op", "currentUpdate").contains("<h1>currentUpdate</h1>"));
		// The status belongs to the most recent call, availableUpdates, not to the login.
		assertEquals(200, client.status());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String answer = new Client().call("loginActivity", "nick", "admin", "password", "wrong", "version", "2.31");
		assertTrue(answer, answer.contains("\"state\":3"));
		assertTrue(answer, answer.contains("Неверный пользователь"));
	}

	@Test
	public void userWithoutContractIsRefused() throws Exception {
		// "user" is no administrator: the customs sign-in server answers errId 5, no contract
		Client client = new Client();
		String answer = client.call("loginActivity", "nick", "user", "password", "user", "version", "2.31");
		assertTrue(answer, answer.contains("\"state\":4"));
		assertTrue(answer, answer.contains("отсутствием действующего договора"));
		// the refused session runs no command
		client.call("create", "cid", "x", "typeName", "SettingsValue");
		assertEquals(500, client.status());
	}

	@Test
	public void sessionWithoutLogInRunsNoCommand() throws Exception {
		Client client = new Client();
		// Only the save is checked: create and update may fail too, but the SQL read below proves
		// that no zz.anon row was written.
		client.call("create", "cid", "x", "typeName", "SettingsValue");
		client.call("update", "cid", "x", "name", "zz.anon", "value", "1");
		String answer = client.call("save", "cid", "x");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("UJSException"));
		assertTrue(Database.rows("select id from SettingsValue where name = 'zz.anon'").isEmpty());
	}

	@Test
	public void unknownCommandIsAnError() throws Exception {
		Client client = Client.admin();
		// A name no command answers to is refused; the body must name both the error type and the
		// unknown command.
		String answer = client.call("noSuchCommand");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("UJSException") && answer.contains("noSuchCommand")
			&& answer.contains("Неизвестная команда"));
	}
}
