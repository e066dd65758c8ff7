package com.torvaren.customs.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;

import org.junit.Test;

/**
 * The installed version and the next update (availableUpdates), the page the start-up
 * status links to. The command leaves both in the session for the page.
 */
public class AvailableUpdatesTest {

	@Test
	public void findsTheInstalledAndTheNextUpdate() throws Exception {
		Client client = Client.admin();
		// 16.0 installed, above the packages of the other tests, and 16.1 uploaded
		UpdatePackage installed = new UpdatePackage(16, 0).sql("update ACDBuild set codeBuildMinor = codeBuildMinor");
		installed.upload(client);
		installed.install(client);
		new UpdatePackage(16, 1).sql("update ACDBuild set codeBuildMinor = codeBuildMinor").upload(client);
		String page = client.call("availableUpdates", "cid", "s_manageUpdates", "op", "currentUpdate");
		assertTrue(page, page.contains("<th>version</th><td>16.0</td>") && page.contains("<th>version</th><td>16.1</td>"));
		assertEquals(200, client.status());
	}
}
