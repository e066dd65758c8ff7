package com.torvaren.customs.editing;

import static org.junit.Assert.assertEquals;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import org.junit.Test;

/**
 * The presented documents of a declaration and of its wares.
 */
public class DocumentsTest {

	/** The common list gets each document of the wares once (mode, number, date). */
	@Test
	public void commonListIsBuiltFromWareDocuments() throws Exception {
		Rows.load("docsFromWares");
		Client client = Client.admin();
		client.call("edit", "cid", "s_docsFromWares", "typeName", "DTEDIm40", "iid", "707030001");
		client.call("dtAddDocsFromWares", "cid", "s_docsFromWares");
		// clearDocs=1 builds the list anew instead of adding to it
		client.call("dtAddDocsFromWares", "cid", "s_docsFromWares", "clearDocs", "1");
		assertEquals(200, client.status());
		assertEquals("1 04021 INV-1|2 03011 C-7|3 02015 CMR-3", docs("declaration = 707030001"));
	}

	/**
	 * The selected common documents replace the documents of the selected wares, sorted
	 * by mode. The wares' own documents are deleted by SQL first (clearDocs).
	 */
	@Test
	public void commonDocumentsReplaceThoseOfSelectedWares() throws Exception {
		Rows.load("commonDocsToWares");
		Client client = Client.admin();
		client.call("edit", "cid", "s_commonDocsToWares", "typeName", "DTEDIm40", "iid", "707040001");
		client.call("dtCopyCommonDocsActivity", "cid", "s_commonDocsToWares", "idsDocs", "docs", "docs", "707040031",
				"docs", "707040032", "idsWares", "wares", "wares", "707040011", "wares", "707040012", "clearDocs", "1");
		assertEquals(200, client.status());
		assertEquals("1 01191 LIC-5|2 04021 INV-1", docs("ware = 707040011"));
		assertEquals("1 01191 LIC-5|2 04021 INV-1", docs("ware = 707040012"));
		assertEquals("1 04021 INV-1|2 01191 LIC-5", docs("declaration = 707040001"));
	}

	/** A document selected in the list is deleted from every ware that presents it. */
	@Test
	public void selectedDocumentIsDeletedFromAllWares() throws Exception {
		Rows.load("deleteSelectedDoc");
		Client client = Client.admin();
		client.call("edit", "cid", "s_deleteDoc", "typeName", "DTEDIm40", "iid", "707050001");
		client.call("deleteSelectedPresentedDocs", "cid", "s_deleteDoc", "csc", "s_deleteDocList", "idSelectType", "sel",
				"sel", "707050031");
		assertEquals(200, client.status());
		assertEquals("2 03011 C-7", docs("ware = 707050011"));
		assertEquals("1 02015 CMR-3", docs("ware = 707050012"));
		assertEquals("1 04021 INV-1", docs("declaration = 707050001"));
	}

	/** "sortIndex mode number" of the documents that match, in order. */
	private static String docs(String where) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Object[] row : Database.rows("select sortIndex, PrDocumentModeCodeCode, prDocumentNumber"
				+ " from DTPresentedDocument where " + where + " order by sortIndex")) {
			s.append(s.length() == 0 ? "" : "|").append(row[0]).append(' ').append(row[1]).append(' ').append(row[2]);
		}
		return s.toString();
	}
}
