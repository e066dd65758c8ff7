package com.torvaren.customs.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * CSV files (src/test/resources/imports/csv, sent in Cp1251) whose name
 * tells what they hold. The wares and documents ones go into the declaration open in the parent
 * context; each file has two wares, or documents of two wares.
 */
public class CsvImportTest {

	/** A vehicle-cost file; positions already held wait for the user's confirmation. */
	@Test
	public void vehicleCostsAndTheirDuplicatesOnConfirmation() throws Exception {
		Client client = Client.admin();
		upload(client, "import", "s_vehicleCosts", null, "TSCOST_1.csv");
		assertEquals("8703210000 12000.46 DE 2100-01-01|8703220000 15000.0 JP 2030-12-31", costs());
		// its first position is held already (same code, country and period): only the other is stored ...
		upload(client, "import", "s_vehicleCosts", null, "TSCOST_2.csv");
		assertEquals(3, Database.rows("select id from UserTSCost where code like '87032%'").size());
		// ... until the user confirms it
		client.call("importExistingUserTSCost", "cid", "s_vehicleCosts");
		assertEquals("8703210000 12000.46 DE 2100-01-01|8703210000 13000.0 DE 2100-01-01|8703220000 15000.0 JP 2030-12-31"
			+ "|8703230000 9000.0 KR 2100-01-01", costs());
		// a confirmation with no file left is refused; cancelling drops the file
		String answer = client.call("importExistingUserTSCost", "cid", "s_vehicleCosts");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("UJSException"));
		upload(client, "import", "s_vehicleCosts", null, "TSCOST_2.csv");
		client.call("removeUserTSCostSessionObjects", "cid", "s_vehicleCosts");
		client.call("importExistingUserTSCost", "cid", "s_vehicleCosts");
		assertEquals(500, client.status());
		assertEquals(4, Database.rows("select id from UserTSCost where code like '87032%'").size());
	}

	/** Wares and their documents into a cargo declaration; its box 18 is closed to a file. */
	@Test
	public void cargo() throws Exception {
		Client client = open(717190001L, "Declaration", "Declaration", "s_csvCargo");
		upload(client, "importCSV", "s_csvCargo", null, "WARE.csv");
		upload(client, "importCSV", "s_csvCargo", null, "DOCS44.csv");
		assertEquals("1 БОЛТЫ СТАЛЬНЫЕ 100.0 12.5 7318158100|2 ГАЙКИ 200.0 6.0 7318161000", XmlImportTest.rows("select wareIndex, "
			+ "description, quantity, grossWeight, nomenclatureCode from Ware where declaration = 717190001 order by wareIndex"));
		assertEquals("1 02011 INV-1|1 03011 CMR-7|2 02011 INV-2", documents("WareDocument", "Ware", "regCode, d.number", 717190001L));
		String answer = client.upload("importCSV", "fileName", "SHIPPINGTRANSPORT.csv", "AB1234;;;;;;\n".getBytes(StandardCharsets.UTF_8),
			"cid", "s_csvCargo", "csc", "s_csvCargoFile");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("UJSException"));
	}

	/** DT wares and their presented documents. */
	@Test
	public void dt() throws Exception {
		Client client = open(717200001L, "DTEDIm40", "AbstractDTDeclaration", "s_csvDt");
		upload(client, "tsImportCSVDT", "s_csvDt", "TSWARE_DT.csv", "TSWARE.csv", "groupWare", "0");
		upload(client, "tsImportCSVDT", "s_csvDt", "TSDOCS44_DT.csv", "TSDOCS44.csv", "deleteExisting", "1");
		assertEquals("1 НОУТБУКИ 1000.0 8471300000 156|2 МОНИТОРЫ 500.0 8528521000 156", wares("DTWare", 717200001L, "countryCode"));
		assertEquals("1 04021 INV-1|2 04021 INV-1|2 02015 CMR-5",
			documents("DTPresentedDocument", "DTWare", "PrDocumentModeCodeCode, d.prDocumentNumber", 717200001L));
	}

	/** Wares all of country 156 (three digits) give the declaration that origin country. */
	@Test
	public void dtOriginCountryFromThreeDigitCodes() throws Exception {
		Database.update("insert into Instance (id, type) values (717200102, 100)");
		Database.update("insert into CountryTS (id, code, alpha2, short, onDate) values (717200102, '156', 'CN', 'КИТАЙ', '2000-01-01')");
		try {
			Client client = open(717200101L, "DTEDIm40", "AbstractDTDeclaration", "s_csvDt");
			upload(client, "tsImportCSVDT", "s_csvDt", "TSWARE_DT.csv", "TSWARE.csv", "groupWare", "0");
			assertEquals("156 CN", XmlImportTest.rows("select originCountryCode, originCountryAlpha2 from AbstractDTDeclaration where id = ?",
				717200101L));
		} finally {
			Database.update("delete from CountryTS where id = 717200102");
			Database.update("delete from Instance where id = 717200102");
		}
	}

	/** DTS-2 goods and the documents of their invoices. */
	@Test
	public void dts2() throws Exception {
		Client client = open(717210001L, "ImportDts2Declaration", "Dts2Declaration", "s_csvDts2");
		upload(client, "tsImportCSVDTS2", "s_csvDts2", null, "TSCOMPLEXDTS.csv");
		upload(client, "tsImportCSVDTS2", "s_csvDts2", null, "TSDOCS8DTS.csv", "deleteDocs", "1");
		assertEquals("1 8471300000 1000.0 16320.0|2 8528521000 500.0 3904.0", XmlImportTest.rows("select wareIndex, nomenclatureCode, "
			+ "invoiceCost, customsRubCost from Dcc1Wares where declaration = 717210001 order by wareIndex"));
		assertEquals("1 04021 INV-1 1|2 03011 CMR-5 2", XmlImportTest.rows("select sortIndex, PrDocumentModeCodeCode, PrDocumentNumber, "
			+ "wareIndex from Dts2InvoiceDocuments2 where declaration = 717210001 order by sortIndex"));
	}

	/** Express cargo waybills, then wares of the first and the second waybill. */
	@Test
	public void expressCargo() throws Exception {
		Client client = open(717220001L, "ECPTDDeclaration", "ECDeclaration", "s_csvExpressCargo");
		upload(client, "tsImportCSVEC", "s_csvExpressCargo", null, "TSWAYBILL.csv");
		upload(client, "tsImportCSVEC", "s_csvExpressCargo", "TSWARE.csv", "TSWARE_EC.csv");
		assertEquals("1 HWB-0001 ИВАНОВ ИВАН 150.0|2 HWB-0002 ПЕТРОВ ПЕТР 150.0", XmlImportTest.rows("select sortIndex, regNum, "
			+ "recipientName, customCost from ECIndividualWaybill where declaration = 717220001 order by sortIndex"));
		assertEquals("HWB-0001 1 6109100000|HWB-0001 2 6505009000|HWB-0002 1 6403990000", XmlImportTest.rows("select b.regNum, "
			+ "w.wareIndex, w.nomenclatureCode from ECWare w join ECIndividualWaybill b on w.individualWaybill = b.id "
			+ "where w.declaration = 717220001 order by b.regNum, w.wareIndex"));
	}

	/** EPI wares, put in the first consignment, and their documents. */
	@Test
	public void epi() throws Exception {
		Client client = open(717230001L, "EpiAutoDeclaration", "EpiDeclaration", "s_csvEpi");
		upload(client, "tsImportCSVEPI", "s_csvEpi", "TSWARE_EPI.csv", "TSWARE.csv", "groupWare", "0");
		upload(client, "tsImportCSVEPI", "s_csvEpi", "TSDOCS44_EPI.csv", "TSDOCS44.csv", "deleteExisting", "1");
		assertEquals("1 НОУТБУКИ 1000.0 8471300000 1|2 МОНИТОРЫ 500.0 8528521000 1", XmlImportTest.rows("select w.wareIndex, "
			+ "w.description, w.invoiceCost, w.nomenclatureCode, c.sortIndex from EpiDefaultedWare w join EpiWareConsignment c "
			+ "on w.wareConsignment = c.id where w.declaration = 717230001 order by w.wareIndex"));
		assertEquals("1 04021 INV-1|2 04021 INV-1|2 02015 CMR-5",
			documents("EpiAdditionalDocuments", "EpiDefaultedWare", "PrDocumentModeCodeCode, d.prDocumentNumber", 717230001L));
	}

	/** Wares of a statistical form and their documents. */
	@Test
	public void statisticalForm() throws Exception {
		Client client = open(717240001L, "StatDeclaration", "StatDeclaration", "s_csvStatForm");
		upload(client, "tsImportCSVStatForm", "s_csvStatForm", null, "TSSTATFORMWARES.csv");
		upload(client, "tsImportCSVStatForm", "s_csvStatForm", null, "SDDOCS22.csv");
		assertEquals("1 ПЕЧЕНЬЕ 5000.0 1905311100|2 ШОКОЛАД 3000.0 1806321000", XmlImportTest.rows("select wareIndex, description, "
			+ "invoiceCost, nomenclatureCode from StatWare where declaration = 717240001 order by wareIndex"));
		assertEquals("1 02015 CMR-1|2 02015 CMR-1|2 04021 INV-9",
			documents("StatPresentedDocument", "StatWare", "PrDocumentModeCodeCode, d.prDocumentNumber", 717240001L));
	}

	/** Complex cargo of a statistical form without a date, in rows that end before the statistical cost. */
	@Test
	public void statisticalFormComplexCargoOfShortRows() throws Exception {
		Client client = open(717240002L, "StatDeclaration", "StatDeclaration", "s_csvStatForm");
		// 25 columns: no shipping date (7), statistical cost (25) or additional code (26)
		String file = "Код;Описание;Страна\n1905311100;Печенье;DE;DE;;BY;;;110;100;;5000;EUR;;;;;;;;;;;;\n";
		client.upload("tsImportCSVStatForm", "fileName", "TSCOMPLEXSD.csv", file.getBytes("Cp1251"), "cid", "s_csvStatForm", "csc", "s_csvStatFormFile");
		assertEquals(200, client.status());
		assertEquals("1 ПЕЧЕНЬЕ 5000.0 1905311100", XmlImportTest.rows("select wareIndex, description, invoiceCost, nomenclatureCode"
			+ " from StatWare where declaration = 717240002 order by wareIndex"));
	}

	/** Transit wares and their presented documents. */
	@Test
	public void transit() throws Exception {
		Client client = open(717250001L, "TDTr", "TDDeclaration", "s_csvTransit");
		upload(client, "tsImportCSVTD", "s_csvTransit", "TSWARE_TD.csv", "TSWARE.csv", "groupWare", "0");
		upload(client, "tsImportCSVTD", "s_csvTransit", "TSDOCS44_TD.csv", "TSDOCS44.csv", "deleteExisting", "1");
		assertEquals("1 НОУТБУКИ 1000.0 8471300000 156|2 МОНИТОРЫ 500.0 8528521000 156", wares("TDWare", 717250001L, "countryCode"));
		assertEquals("1 04021 INV-1|2 04021 INV-1|2 02015 CMR-5",
			documents("TDPresentedDocument", "TDWare", "PrDocumentModeCodeCode, d.prDocumentNumber", 717250001L));
	}

	/** Wares of a release application (VDT) and their presented documents. */
	@Test
	public void vdt() throws Exception {
		Client client = open(717260001L, "VDTDeclaration", "VDTDeclaration", "s_csvVdt");
		upload(client, "tsImportCSVVDT", "s_csvVdt", "TSWARE.csv", "TSWARE_VDT.csv", "groupWare", "0");
		upload(client, "tsImportCSVVDT", "s_csvVdt", "TSDOCS44.csv", "TSDOCS44_VDT.csv", "deleteExisting", "1");
		assertEquals("1 НОУТБУКИ 1000.0 8471300000 CN|2 МОНИТОРЫ 500.0 8528521000 CN", XmlImportTest.rows("select wareIndex, "
			+ "description, valueAmount, nomenclatureCode, countryAlpha2 from VDTWare where declaration = 717260001 order by wareIndex"));
		assertEquals("1 04021 INV-1|2 04021 INV-1|2 02015 CMR-5",
			documents("VDTPresentedDoc", "VDTWare", "docKindCodeCode, d.docId", 717260001L));
	}

	/** Seeds an empty declaration and opens it in the context "cid". */
	static Client open(long id, String type, String table, String cid) throws Exception {
		Database.update("insert into Instance (id, type) values (?, (select id from Type where name = ?))", id, type);
		Database.update("insert into " + table + " (id) values (?)", id);
		Client client = Client.admin();
		client.call("edit", "cid", cid, "typeName", type, "iid", String.valueOf(id));
		assertEquals(200, client.status());
		return client;
	}

	/** Uploads a test file in Cp1251 under the given name (or its own), from the context "cid" or a child of it. */
	private static void upload(Client client, String cmd, String cid, String name, String file, String... parameters) throws Exception {
		String[] all = new String[parameters.length + 4];
		all[0] = "cid";
		all[1] = cid;
		all[2] = "csc";
		all[3] = cid + "File";
		System.arraycopy(parameters, 0, all, 4, parameters.length);
		byte[] text = new String(XmlImportTest.read("csv/" + file), StandardCharsets.UTF_8).getBytes("Cp1251");
		client.upload(cmd, "fileName", name == null ? file : name, text, "import".equals(cmd) ? new String[] {"cid", cid} : all);
		assertEquals(200, client.status());
	}

	private static String wares(String table, long id, String column) throws Exception {
		return XmlImportTest.rows("select wareIndex, description, invoiceCost, nomenclatureCode, " + column + " from " + table
			+ " where declaration = ? order by wareIndex", id);
	}

	private static String documents(String table, String wareTable, String columns, long id) throws Exception {
		return XmlImportTest.rows("select w.wareIndex, d." + columns + " from " + table + " d join " + wareTable
			+ " w on d.ware = w.id where w.declaration = ? order by w.wareIndex, d.id", id);
	}

	private static String costs() throws Exception {
		return XmlImportTest.rows("select code, cost, countryAlpha2, offDate from UserTSCost where code like '87032%' order by code, cost");
	}
}
