package com.torvaren.customs.values;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The check of the vendor's update server (its stand-in, setting customs.nsi.url),
 * classifier archives dropped into the classifier folder, the purge of outdated Belarus subjects.
 */
public class ReferenceDataTest {

	private static final String SUBJECT = "select code from BelarusSubject where id = ?";

	@Test
	public void checksTheUpdateServer() throws Exception {
		// the answer of the update server is read and left unused: the command leaves nothing for its page
		Client client = Client.admin();
		String page = client.call("refreshNsi");
		assertTrue(page, page.startsWith("<!DOCTYPE html>"));
		assertEquals(200, client.status());
	}

	@Test
	public void loadsArchivesOfTheClassifierFolder() throws Exception {
		// the folder two levels above the program (customs.home lies beside it in target)
		File folder = new File(new File(System.getProperty("customs.home")).getAbsoluteFile().getParentFile().getParentFile(), "classifier");
		folder.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "subjects.zip")))) {
			zip.putNextEntry(new ZipEntry("Instance"));
			zip.write("70130101\t110\n70130102\t110\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("BelarusSubject"));
			zip.write(("70130101\t190000001\tОАО Первое\tг. Минск\t\t\t\t\t1\t2020-01-10 00:00:00\t2020-01-10\t\n"
					+ "70130102\t190000002\tООО Второе\tг. Брест\t\t\t\t\t1\t2021-05-04 00:00:00\t2021-05-04\t\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		// the folder is looked at every five minutes
		for (int i = 0; i < 160 && Database.rows(SUBJECT, 70130102L).isEmpty(); i++) {
			Thread.sleep(2000);
		}
		assertEquals("190000001", Database.rows(SUBJECT, 70130101L).get(0)[0]);
		assertEquals("190000002", Database.rows(SUBJECT, 70130102L).get(0)[0]);
		for (int i = 0; i < 10 && folder.list().length > 0; i++) {
			Thread.sleep(500);
		}
		assertEquals(0, folder.list().length);
	}

	@Test
	public void purgesOutdatedSubjects() throws Exception {
		for (long id = 70130111L; id <= 70130113L; id++) {
			Database.update("insert into Instance (id, type) values (?, 110)", id);
		}
		Database.update("insert into BelarusSubject (id, code, updated) values (70130111, '100000001', '2006-05-01 00:00:00'),"
				+ " (70130112, '100000002', '2007-03-21 23:59:00'), (70130113, '100000003', '2007-03-22 00:00:00')");
		Client.admin().call("clearSubjects");
		assertTrue(Database.rows(SUBJECT, 70130111L).isEmpty());
		assertTrue(Database.rows(SUBJECT, 70130112L).isEmpty());
		assertEquals("100000003", Database.rows(SUBJECT, 70130113L).get(0)[0]);
	}
}
