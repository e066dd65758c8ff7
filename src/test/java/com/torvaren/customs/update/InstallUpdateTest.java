/*
 * Tests installUpdate from start to finish. Each test builds a package with UpdatePackage and
 * uploads it. It then either waits for the install through UpdatePackage.install or deletes the
 * stored archive before installing. Results are checked in the database (UpdatesLog state,
 * TicksLog rows, ACDBuild, UserTSCost), in files served under Client.URL, and on the /updateStatus
 * page.
 */
package com.torvaren.customs.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * Installing an uploaded package (installUpdate): its file copy, its SQL step and its
 * classifier records from update.mdb; the progress in updateStatus.
 */
public class InstallUpdateTest {

	@Test
	public void installsFilesAndDatabaseChanges() throws Exception {
		Client client = Client.admin();
		// The build is read before the install so the SQL step's increment is checked against
		// whatever earlier tests left: for example, 7 before must become 8 after.
		int build = ((Number) Database.rows("select codeBuildMinor from ACDBuild").get(0)[0]).intValue();
		UpdatePackage update = new UpdatePackage(13, 0)
			.copyFile("docs", "notes-13.0.txt", "Notes of 13.0".getBytes(StandardCharsets.UTF_8))
			.sql("update ACDBuild set codeBuildMinor = codeBuildMinor + 1")
			.record("UserTSCostClassifier", "code", "TS-13-1", "name", "Vehicle one", "cost", "1500.5")
			.record("UserTSCostClassifier", "code", "TS-13-2", "name", "Vehicle two");
		update.upload(client);
		update.install(client);

		// State 5 is what install waits for, so a timed-out wait shows up as a failure here.
		assertEquals(5, update.state());
		// Counts the ticks of this package's transactions whose state is not 2; none may remain.
		assertEquals(0, Database.rows("select t.id from TicksLog t, TransactionsLog r where t.transactionID = r.id"
			+ " and r.updateID = ? and t.state <> 2", update.id()).size());
		try (InputStream in = new URL(Client.URL + "/docs/notes-13.0.txt").openStream()) {
			assertEquals("Notes of 13.0", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(build + 1, ((Number) Database.rows("select codeBuildMinor from ACDBuild").get(0)[0]).intValue());
		List<Object[]> costs = Database.rows("select code, name, cost from UserTSCost where code like 'TS-13-%' order by code");
		assertEquals(2, costs.size());
		assertEquals("Vehicle one", costs.get(0)[1]);
		// The cost is stored in update.mdb as the string 1500.5 and must arrive as the number
		// 1500.5; a delta of 0 demands an exact match.
		assertEquals(1500.5, ((Number) costs.get(0)[2]).doubleValue(), 0);
		try (InputStream in = new URL(Client.URL + "/updateStatus").openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<status state=\"1\">"));
		}
	}

	/** A package whose archive is no longer in the updates folder is not installed; the server goes on serving. */
	@Test
	public void failedInstallLeavesTheServerWorking() throws Exception {
		Client client = Client.admin();
		UpdatePackage update = new UpdatePackage(14, 0).sql("update ACDBuild set codeBuildMinor = codeBuildMinor");
		update.upload(client);
		String fileName = (String) Database.rows("select fileName from UpdatesLog where id = ?", update.id()).get(0)[0];
		// Deleting the stored archive keeps the UpdatesLog row but leaves nothing to unpack.
		assertTrue(new File(new File(System.getProperty("customs.home", "target/home"), "updates"), fileName).delete());
		client.call("installUpdate", "iid", String.valueOf(update.id()));
		String status = "";
		// installUpdate returns before the failure is reported, so updateStatus is polled every
		// 100 ms for up to 100 rounds, about 10 seconds, until the missing-file message appears.
		for (int i = 0; i < 100 && !status.contains("Файл обновления не найден"); i++) {
			Thread.sleep(100);
			try (InputStream in = new URL(Client.URL + "/updateStatus").openStream()) {
				status = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		assertTrue(status, status.contains("Файл обновления не найден"));
		// The state stays at 1, the value an upload leaves. A further availableUpdates call must
		// still answer 200.
		assertEquals(1, update.state());
		client.call("availableUpdates", "cid", "s_manageUpdates", "op", "currentUpdate");
		assertEquals(200, client.status());
	}
}
