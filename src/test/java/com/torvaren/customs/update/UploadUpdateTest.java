/*
 * Tests uploadUpdate through the admin Client and the updates folder under customs.home. A first
 * upload stores, unpacks and logs the archive. A second upload of the same version is refused and
 * leaves no files. An archive without update.xml ends in status 500.
 */
package com.torvaren.customs.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Uploading an update package (uploadUpdate).
 */
public class UploadUpdateTest {

	/**
	 * The folder the server is expected to use; it defaults to target/home/updates when
	 * customs.home is unset.
	 */
	private static final File UPDATES = new File(System.getProperty("customs.home", "target/home"), "updates");

	@Test
	public void storesThePackageOnceAndRefusesItsVersionAgain() throws Exception {
		Client client = Client.admin();
		UpdatePackage update = new UpdatePackage(11, 0)
			.copyFile("docs", "notes-11.0.txt", "notes".getBytes(StandardCharsets.UTF_8))
			.sql("update ACDBuild set codeBuildMinor = codeBuildMinor");
		update.upload(client);
		assertEquals(200, client.status());

		List<Object[]> log = Database.rows("select state, fileName, unzippedTo from UpdatesLog where id = ?", update.id());
		assertEquals(1, ((Number) log.get(0)[0]).intValue());
		assertTrue(new File(UPDATES, (String) log.get(0)[1]).isFile());
		assertTrue(new File(UPDATES, log.get(0)[2] + "/update.xml").isFile());
		// There are two ticks: one from copyFile and one from sql.
		assertEquals(2, Database.rows("select t.id from TicksLog t, TransactionsLog r where t.transactionID = r.id and r.updateID = ?",
			update.id()).size());

		// the same version again is refused and its files are removed
		int files = UPDATES.list().length;
		// Comparing the folder's entry count before and after shows that the refused upload left
		// neither an archive nor an unpacked folder behind.
		update.upload(client);
		assertEquals(1, Database.rows("select id from UpdatesLog where major = 11 and minor = 0").size());
		assertEquals(files, UPDATES.list().length);

		// an archive without update.xml is an error
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The entry is opened but never written, so the zip holds only an empty readme.txt.
			zip.putNextEntry(new ZipEntry("readme.txt"));
		}
		client.upload("uploadUpdate", "fileName", "readme.zip", bytes.toByteArray());
		assertEquals(500, client.status());
		assertEquals(files, UPDATES.list().length);
	}
}
