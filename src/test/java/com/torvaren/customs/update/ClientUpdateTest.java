package com.torvaren.customs.update;

import static org.junit.Assert.assertEquals;

import com.torvaren.customs.Client;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Downloading a newer desktop-client installer (clientUpdate) from the program's update
 * folder, where an update package put it.
 */
public class ClientUpdateTest {

	@Test
	public void downloadsTheNextInstaller() throws Exception {
		Client client = Client.admin();
		UpdatePackage update = new UpdatePackage(15, 0)
			.copyFile("update", "customs-client_9.99.exe", "installer 9.99".getBytes(StandardCharsets.UTF_8));
		update.upload(client);
		update.install(client);

		assertEquals("installer 9.99", client.call("clientUpdate", "version", "9.98"));
		// nothing newer than the installed client: an empty answer
		assertEquals("", client.call("clientUpdate", "version", "9.99"));
		// versions compare as numbers: 10.0 is newer than 9.99
		assertEquals("", client.call("clientUpdate", "version", "10.0"));
	}
}
