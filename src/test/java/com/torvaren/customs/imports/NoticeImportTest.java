package com.torvaren.customs.imports;

import static org.junit.Assert.assertEquals;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import org.junit.Test;

/**
 * A customs notice (SOAP 1.2) uploaded to "import" under the name the customs client
 * gives it, "GUID-date_kind.xml", is applied to the declaration whose unique key is that GUID.
 */
public class NoticeImportTest {

	@Test
	public void noticesAreAppliedToTheirDeclarations() throws Exception {
		Database.update("insert into Instance (id, type) values (717150001, (select id from Type where name = 'DTEDIm40'))");
		Database.update("insert into AbstractDTDeclaration (id, outNumber, uniqueKey) values (717150001, 'NOTICE-DT', '0F1E2D3C4B5A69788796A5B4C3D2E1F0')");
		Database.update("insert into Instance (id, type) values (717150002, (select id from Type where name = 'STIm'))");
		Database.update("insert into STDeclaration (id, outNumber, uniqueKey) values (717150002, 'NOTICE-ST', '1A2B3C4D5E6F708192A3B4C5D6E7F809')");
		Client client = Client.admin();
		client.upload("import", "fileName", "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0-20240115_dt.xml",
			XmlImportTest.read("notice_registration.xml"));
		assertEquals(200, client.status());
		client.upload("import", "fileName", "1a2b3c4d-5e6f-7081-92a3-b4c5d6e7f809-20240220_sd.xml",
			XmlImportTest.read("notice_acceptance.xml"));
		assertEquals(200, client.status());
		assertEquals("06611/150124/0000123", XmlImportTest.rows("select regNumA from AbstractDTDeclaration where id = 717150001"));
		assertEquals("СФ-0042 2024-02-20 null", XmlImportTest.rows("select regNumA, dateA, regNumB from STDeclaration where id = 717150002"));

		// a notice on a declaration this program does not hold changes nothing and is no error
		client.upload("import", "fileName", "99999999-4b5a-6978-8796-a5b4c3d2e1f0-20240115_dt.xml",
			XmlImportTest.read("notice_registration.xml"));
		assertEquals(200, client.status());
		assertEquals(1, Database.rows("select id from AbstractDTDeclaration where regNumA = '06611/150124/0000123'").size());

		// a permission notice brings the declaration it permits, stored with its wares when new
		client.upload("import", "fileName", "3c4d5e6f-7081-92a3-b4c5-d6e7f8091a2b-20240116_dt.xml",
			XmlImportTest.read("notice_permission.xml"));
		assertEquals(200, client.status());
		assertEquals("2", XmlImportTest.rows("select count(*) from DTWare where declaration ="
			+ " (select id from AbstractDTDeclaration where outNumber = 'NOTICE-PERMITTED')"));
	}
}
