package com.torvaren.customs.editing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.util.List;

import org.junit.Test;

/**
 * Editing the wares of an open declaration. A declaration is opened
 * with "edit" in a context; a ware or a row of it in a child context (csc).
 */
public class WaresTest {

	/** Selected wares are duplicated at the end of the ware list, with their documents. */
	@Test
	public void copyWaresAppendsCopies() throws Exception {
		Rows.load("copyWares");
		Client client = Client.admin();
		client.call("edit", "cid", "s_copyWares", "typeName", "DTEDIm40", "iid", "707010001");
		client.call("copyWares", "cid", "s_copyWares", "csc", "s_copyWaresList", "typeName", "DTEDIm40Ware",
				"iid", "707010011", "iid", "707010012");
		assertEquals(200, client.status());
		assertEquals("1 Bolts|2 Nuts|3 Bolts|4 Nuts", wares(707010001L));
		assertEquals(2, Database.rows("select d.id from DTPresentedDocument d join DTWare w on d.ware = w.id"
				+ " where w.declaration = 707010001 and d.prDocumentNumber = 'INV-1'").size());
	}

	/** Wares put in the buffer from one declaration are pasted into another, once. */
	@Test
	public void bufferedWaresArePastedOnce() throws Exception {
		Rows.load("bufferedWares");
		Client client = Client.admin();
		client.call("edit", "cid", "s_bufferSource", "typeName", "DTEDIm40", "iid", "707020001");
		client.call("addWaresToBuffer", "cid", "s_bufferSource", "idsWares", "w", "w", "707020012", "w", "707020011");
		client.call("edit", "cid", "s_bufferTarget", "typeName", "DTEDIm40", "iid", "707020002");
		client.call("pasteWaresFromBuffer", "cid", "s_bufferTarget");
		client.call("pasteWaresFromBuffer", "cid", "s_bufferTarget");
		assertEquals(200, client.status());
		assertEquals("1 Screws|2 Bolts|3 Nuts", wares(707020002L));
		assertEquals("1 Bolts|2 Nuts", wares(707020001L));
	}

	/** The chosen fields of a goods group go into a new group of each selected ware. */
	@Test
	public void goodsGroupIsCopiedToSelectedWares() throws Exception {
		Rows.load("goodsGroupCopy");
		Client client = Client.admin();
		client.call("edit", "cid", "s_groupCopy", "typeName", "DTEDIm40", "iid", "707070001");
		client.call("edit", "cid", "s_groupCopy", "csc", "s_groupCopySource", "typeName", "DTWareGroupInformation", "iid", "707070021");
		// the dialog of the fields to choose, for the group, with the wares of the open declaration
		String dialog = client.call("dtChooseFieldsForGroupCopy", "cid", "s_groupCopySource", "csc", "s_groupCopyDialog", "typeName",
				"DTWareGroupInformation", "iid", "707070021");
		assertTrue(dialog, dialog.contains("<td>Boards</td>") && dialog.contains("<td>707070013</td>"));
		// 1 description, 3 manufacturer, 14 the wood data
		client.call("dtCopyWareGroupInformation", "cid", "s_groupCopySource", "parameters", "p", "p", "1", "p", "3", "p", "14",
				"idsWares", "w", "w", "707070012", "w", "707070013");
		assertEquals(200, client.status());
		List<Object[]> rows = Database.rows("select ware, sortIndex, description, manufacturer, tradeMark, woodKind,"
				+ " allowanceLengthQuantity, allowanceLengthUnitCode from DTWareGroupInformation where ware in"
				+ " (707070012, 707070013) order by ware");
		assertEquals(2, rows.size());
		for (Object[] row : rows) {
			assertEquals("1 Boards ACME null pine 2.5 006", row[1] + " " + row[2] + " " + row[3] + " " + row[4]
					+ " " + row[5] + " " + row[6] + " " + row[7]);
		}
	}

	/** The processing details of the ware on the form replace those of the other wares. */
	@Test
	public void processingDetailsGoToAllWares() throws Exception {
		Rows.load("processingDetails");
		Client client = Client.admin();
		client.call("edit", "cid", "s_processing", "typeName", "DTEDIm40", "iid", "707080001");
		client.call("edit", "cid", "s_processing", "csc", "s_processingWare", "typeName", "DTEDIm40Ware", "iid", "707080011");
		// the place just typed in is applied to the ware before it is copied
		client.call("copyProcessingsFromWare", "cid", "s_processingWare", "processingPlace", "Minsk", "copyAndReplace", "true");
		assertEquals(200, client.status());
		assertEquals(3, Database.rows("select id from DTWare where declaration = 707080001"
				+ " and processingPlace = 'Minsk' and processingDocNumber = 'P-17'").size());
		List<Object[]> rates = Database.rows("select r.outputRate from DTRateOutputWare r join DTWare w on r.ware = w.id"
				+ " where w.declaration = 707080001 order by w.wareIndex");
		assertEquals(3, rates.size());
		for (Object[] rate : rates) {
			assertEquals("98.5", rate[0]);
		}
	}

	/** The transport means of box 18 become those of box 21. */
	@Test
	public void box18IsCopiedToBox21() throws Exception {
		Rows.load("box18To21");
		Client client = Client.admin();
		client.call("edit", "cid", "s_borderTransport", "typeName", "DTEDIm40", "iid", "707090001");
		client.call("dtCopy18To21Activity", "cid", "s_borderTransport");
		assertEquals(200, client.status());
		List<Object[]> rows = Database.rows("select sortIndex, transportKindCodeCode, transportRecordTransportIdentifier,"
				+ " transportRecordVin, transportMeansNationalityAlpha2 from DTBorderTransportMeans"
				+ " where declaration = 707090001 order by sortIndex");
		assertEquals(2, rows.size());
		assertEquals("1 30 AB1234-7 VIN001 BY", join(rows.get(0)));
		assertEquals("2 31 TR55 null RU", join(rows.get(1)));
		assertEquals("30 112 BY 2", join(Database.rows("select BorderTransportCode, BorderTransportNationalityCode,"
				+ " BorderTransportNationalityAlpha2, borderTransportMeansQuantity from AbstractDTDeclaration"
				+ " where id = 707090001").get(0)));
	}

	/** A VDT goods group takes the values of the group before it. */
	@Test
	public void goodsGroupTakesThePreviousOne() throws Exception {
		Rows.load("previousGoodsGroup");
		Client client = Client.admin();
		client.call("edit", "cid", "s_vdtPrevious", "typeName", "VDTDeclaration", "iid", "707100001");
		client.call("edit", "cid", "s_vdtPrevious", "csc", "s_vdtPreviousGroup", "typeName", "VDTWareGroup", "iid", "707100022");
		client.call("vdtCopyFromPrevious", "cid", "s_vdtPreviousGroup", "productId", "P-9");
		assertEquals(200, client.status());
		// every listed value is copied, an empty one too
		assertEquals("ACME Roadrunner M-1 2023-06-01 Rockets null", join(Database.rows("select manufacturer,"
				+ " tradeMarkName, productModelName, manufactureDate, description, productId from VDTWareGroup"
				+ " where id = 707100022").get(0)));
	}

	/** "wareIndex description" of each ware of the declaration, in order. */
	private static String wares(long declaration) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Object[] row : Database.rows("select wareIndex, description from DTWare where declaration = ?"
				+ " order by wareIndex", declaration)) {
			s.append(s.length() == 0 ? "" : "|").append(row[0]).append(' ').append(row[1]);
		}
		return s.toString();
	}

	static String join(Object[] row) {
		StringBuilder s = new StringBuilder();
		for (Object value : row) {
			s.append(s.length() == 0 ? "" : " ").append(value);
		}
		return s.toString();
	}
}
