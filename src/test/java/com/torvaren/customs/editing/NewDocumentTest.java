package com.torvaren.customs.editing;

import static org.junit.Assert.assertEquals;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * Filling in a document and its classifiers.
 */
public class NewDocumentTest {

	/**
	 * A new EPI takes the filler's data from the user's settings; a date that does not
	 * parse is left out.
	 */
	@Test
	public void fillerComesFromSettings() throws Exception {
		Rows.load("fillerSettings");
		try {
			// the settings are read at log-in
			Client client = Client.admin();
			client.call("edit", "cid", "s_fillerSettings", "typeName", "EpiAutoDeclaration", "iid", "707130001");
			client.call("epiFillValuesFromSettings", "cid", "s_fillerSettings");
			assertEquals(200, client.status());
			assertEquals("Sidorov LIC-0042 2020-03-05 null", WaresTest.join(Database.rows("select fillerSurname,"
					+ " fillerCertificateNumberLicenseNumber, fillerPrDocDate, fillerPrDocDateOff from EpiDeclaration"
					+ " where id = 707130001").get(0)));
			List<Object[]> phones = Database.rows("select sortIndex, phone from EpiContactListFiller"
					+ " where declaration = 707130001 order by sortIndex");
			assertEquals("1 111-22", WaresTest.join(phones.get(0)));
			assertEquals("2 333-44", WaresTest.join(phones.get(1)));
		} finally {
			Database.update("delete from SettingsValue where id between 707130011 and 707130015");
		}
	}

	/** A DTS2 by method 4 gets the reasons of methods 1-3 valid on its date. */
	@Test
	public void reasonsOfLowerMethodsAreFilled() throws Exception {
		Rows.load("dts2Reasons");
		Client client = Client.admin();
		client.call("edit", "cid", "s_dts2Reasons", "typeName", "ImportDts2Declaration", "iid", "707140001");
		client.call("fillInReasson", "cid", "s_dts2Reasons");
		assertEquals(200, client.status());
		StringBuilder s = new StringBuilder();
		for (Object[] row : Database.rows("select reasonCostMethod, reasonName from Dts2Reasons"
				+ " where declaration = 707140001 order by sortIndex")) {
			s.append(WaresTest.join(row)).append('|');
		}
		assertEquals("1 No sale for export|2 No identical goods|3 No similar goods|", s.toString());
	}

	/** A PDF is stored into the document of an EAD, with its name and size. */
	@Test
	public void pdfIsAttached() throws Exception {
		Rows.load("pdfAttachment");
		byte[] pdf = "%PDF-1.4\n%test\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
		Client client = Client.admin();
		client.call("edit", "cid", "s_pdf", "typeName", "EADDeclaration", "iid", "707150001");
		client.call("edit", "cid", "s_pdf", "csc", "s_pdfDocument", "typeName", "EADDocument", "iid", "707150011");
		// the upload runs in a context below the document's
		client.upload("importPdfFile", "fileName", "scan.pdf", pdf, "cid", "s_pdfDocument", "csc", "s_pdfUpload");
		assertEquals(200, client.status());
		// the name and size go through the object model, the file itself through SQL
		assertEquals("SCAN.PDF " + pdf.length + " " + pdf.length, WaresTest.join(Database.rows(
				"select fileName, fileSize, length(file) from EADDocument where id = 707150011").get(0)));
	}

	/** The fix that a control suggests is written into its field. */
	@Test
	public void suggestedFixIsApplied() throws Exception {
		Rows.load("suggestedFix");
		Client client = Client.admin();
		client.call("edit", "cid", "s_suggestedFix", "typeName", "TDTr", "iid", "707160001");
		// warnings only: the first is that 9 places differ from the 3 + 4 packages of the wares
		client.call("val", "cid", "s_suggestedFix", "error", "false", "info", "false");
		client.call("quickFixActivity", "cid", "s_suggestedFix", "index", "0");
		assertEquals(200, client.status());
		assertEquals(7, Database.rows("select placeCount from TDDeclaration where id = 707160001").get(0)[0]);
	}

	/**
	 * An entry is saved unless another one has its code and country; then only once the
	 * user confirms (toSave).
	 */
	@Test
	public void duplicateEntryIsSavedOnlyWhenConfirmed() throws Exception {
		Rows.load("duplicateCostEntry");
		Client client = Client.admin();
		client.call("edit", "cid", "s_duplicateEntry", "typeName", "UserTSCostClassifier", "iid", "707170001");
		client.call("saveUserTSCostClassifier", "cid", "s_duplicateEntry", "code", "8703310000", "countryAlpha2", "DE", "cost", "12000");
		assertEquals("8703310000 12000.0", entry());
		client.call("saveUserTSCostClassifier", "cid", "s_duplicateEntry", "code", "8703320000", "countryAlpha2", "DE", "cost", "13000");
		assertEquals("8703310000 12000.0", entry());
		client.call("saveUserTSCostClassifier", "cid", "s_duplicateEntry", "code", "8703320000", "countryAlpha2", "DE", "cost", "13000",
				"toSave", "1");
		assertEquals(200, client.status());
		assertEquals("8703320000 13000.0", entry());
	}

	private static String entry() throws Exception {
		return WaresTest.join(Database.rows("select code, cost from UserTSCost where id = 707170001").get(0));
	}
}
