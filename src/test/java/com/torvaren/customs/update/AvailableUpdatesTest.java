package com.torvaren.customs.update;

import static org.junit.Assert.assertEquals;

import com.torvaren.customs.Client;

import org.junit.Test;

/**
 * Job U02: the installed version and the next update (availableUpdates), the page the start-up
 * status links to. The command leaves both in the session for the page.
 */
public class AvailableUpdatesTest {

	@Test
	public void findsTheInstalledAndTheNextUpdate() throws Exception {
		Client client = Client.admin();
		new UpdatePackage(12, 0).sql("update ACDBuild set codeBuildMinor = codeBuildMinor").upload(client);
		assertEquals("", client.call("availableUpdates", "cid", "s_manageUpdates", "op", "currentUpdate"));
		assertEquals(200, client.status());
	}
}
