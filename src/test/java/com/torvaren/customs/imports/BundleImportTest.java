/*
 * Builds a ZIP in memory from the bundle test resources and uploads it to "import" as the
 * administrator. It then checks the rows of users, settings, four classifier tables and payment
 * orders with their debits. Users and settings are read before the upload and written back in the
 * finally block, with the saved columns, even when an assertion fails. The resource reader and the
 * row formatter come from XmlImportTest.
 */
package com.torvaren.customs.imports;

import static org.junit.Assert.assertEquals;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * A ZIP bundle with the folders usersettings, classifiers and payments (the CSV files of
 * src/test/resources/imports/bundle, sent in Cp1251) replaces the users and their settings, four
 * classifiers and the payment orders with their debits.
 */
public class BundleImportTest {

	/**
	 * Each path is both the ZIP entry name and the resource under imports/bundle, so its folder is
	 * kept inside the archive.
	 */
	private static final String[] FILES = {"usersettings/User.csv", "usersettings/SettingsValue.csv",
		"classifiers/NewBelarusSubjectClassifier.csv", "classifiers/NewForeignSubjectClassifier.csv",
		"classifiers/IdentityCardClassifier.csv", "classifiers/TransportRecordClassifier.csv",
		"payments/PaymentComission.csv", "payments/Debit.csv"};

	/**
	 * The same list serves the snapshot select and the restoring insert, so each saved row's eight
	 * values line up with the eight placeholders.
	 */
	private static final String USER = "id, nick, password, description, role, isBlocked, ncesGuid, maxRqUpdate";

	/**
	 * Seven columns, matching the seven placeholders of the restoring insert.
	 */
	private static final String SETTING = "id, name, value, kind, description, sortIndex, userID";

	@Test
	public void bundleReplacesUsersClassifiersAndPaymentOrders() throws Exception {
		// The restore deletes every user but the one of id 0, the administrator of the program's
		// own database; the users and settings seeded here are put back for the other tests.
		List<Object[]> users = Database.rows("select " + USER + " from users");
		List<Object[]> settings = Database.rows("select " + SETTING + " from SettingsValue");
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (String file : FILES) {
					zip.putNextEntry(new ZipEntry(file));
					// Resources are stored as UTF-8 and re-encoded to Cp1251, the encoding the
					// bundle is sent in.
					zip.write(new String(XmlImportTest.read("bundle/" + file), StandardCharsets.UTF_8).getBytes("Cp1251"));
				}
			}
			Client client = Client.admin();
			// No context is given, so the upload is routed by the ".zip" name alone.
			client.upload("import", "fileName", "backup.zip", bytes.toByteArray());
			assertEquals(200, client.status());
			// Columns are joined by spaces and rows by "|"; sortIndex fixes the order of the two
			// settings.
			assertEquals("operator 1.0 USER_SURNAME Петров|operator 1.0 UUID 190000001", XmlImportTest.rows("select u.nick, u.role, "
				+ "s.name, s.value from users u join SettingsValue s on s.userID = u.id order by s.sortIndex"));
			assertEquals("190000001 2020-01-01 0|190000002 2021-01-01 1",
				XmlImportTest.rows("select code, onDate, isSystem from NewBelarusSubject order by code"));
			assertEquals("F-1 ACME GmbH|F-2 Globex Ltd", XmlImportTest.rows("select uniqueNumber, name from NewForeignSubject order by uniqueNumber"));
			assertEquals("1234567 Иванов|7654321 Петров", XmlImportTest.rows("select number, surname from IdentityCard order by number"));
			assertEquals("AB1234-7 VOLVO|CD5678-7 MAN", XmlImportTest.rows("select transportIdentifier, markName from TransportRecord order by 1"));
			assertEquals("PP-1 DT-1 60.0|PP-1 DT-2 40.0", XmlImportTest.rows("select p.numberDoc, d.outNumber, d.suma from Debit d "
				+ "join PaymentComission p on d.paymentComission = p.id order by d.sortIndex"));
			// The table must hold two orders in all, so orders held before the upload must not
			// remain.
			assertEquals(2, Database.rows("select id from PaymentComission").size());
		} finally {
			// Settings are deleted first because they point at users through userID.
			Database.update("delete from SettingsValue");
			Database.update("delete from users");
			for (Object[] user : users) {
				Database.update("insert into users (" + USER + ") values (?, ?, ?, ?, ?, ?, ?, ?)", user);
			}
			for (Object[] setting : settings) {
				Database.update("insert into SettingsValue (" + SETTING + ") values (?, ?, ?, ?, ?, ?, ?)", setting);
			}
		}
	}
}
