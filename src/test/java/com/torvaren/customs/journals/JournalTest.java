package com.torvaren.customs.journals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.util.List;

import org.junit.Test;

/**
 * The journals of documents and what is done to the documents selected on their page.
 */
public class JournalTest {

	/**
	 * The search of a journal is saved for the user and applies to the next showing
	 * without one: only the certificate found is on the page, so only it is deleted.
	 */
	@Test
	public void journalKeepsTheSearchOfTheUser() throws Exception {
		Sql.load("savedSearch");
		Client client = Client.admin();
		client.call("showType", "typeName", "GuaranteeCertificate", "anyName", "J-GC-2");
		String page = client.call("showType", "typeName", "GuaranteeCertificate");
		assertEquals(200, client.status());
		assertTrue(page, page.contains("<td>811110002</td>") && !page.contains("811110001"));
		client.call("deleteTrash", "typeName", "GuaranteeCertificate", "iid", "811110001", "iid", "811110002");
		assertEquals(1, Database.rows("select id from Instance where id in (811110001, 811110002)").size());
		assertEquals(null, Database.value("select id from GuaranteeCertificate where id = 811110002"));
		// an empty search is saved too: the journal shows every certificate again
		client.call("showType", "typeName", "GuaranteeCertificate", "anyName", "");
	}

	/**
	 * The copy of a declaration is a new declaration of today, of the user, with a new
	 * unique key, the national currency and the wares of the original; the copy is journaled.
	 */
	@Test
	public void copyIsANewDeclarationWithTheWares() throws Exception {
		Sql.load("copyDeclaration");
		Client client = Client.admin();
		client.call("showTypeDT", "typeName", "DTDeclaration", "anyName", "J-CP");
		client.call("copyTypes", "typeName", "DTDeclaration", "iid", "811120001");
		assertEquals(200, client.status());
		List<Object[]> rows = Database.rows("select id, declarationDate, userID, uniqueKey, CustCostCurrencyCodeCode"
				+ " from AbstractDTDeclaration where outNumber = 'J-CP' and id <> 811120001");
		assertEquals(1, rows.size());
		Object[] copy = rows.get(0);
		assertEquals(new java.sql.Date(System.currentTimeMillis()).toString(), copy[1].toString());
		assertEquals(0L, copy[2]);
		assertNotNull(copy[3]);
		assertEquals("933", copy[4]);
		assertEquals(2, Database.rows("select id from DTWare where declaration = ?", copy[0]).size());
		assertEquals("COPY_DECLARATION admin", Database.value("select eventType || ' ' || userName from USERLOG where id = ?", copy[0]));
	}

	/**
	 * A declaration deleted from the journal goes with its wares and their documents; one
	 * that is not on the page stays.
	 */
	@Test
	public void deleteTakesTheWareTablesAlong() throws Exception {
		Sql.load("deleteDeclaration");
		Client client = Client.admin();
		client.call("showTypeDT", "typeName", "DTDeclaration", "anyName", "J-DL-%");
		client.call("deleteTrash", "typeName", "DTDeclaration", "iid", "811130001", "iid", "811130003");
		assertEquals(200, client.status());
		assertEquals(null, Database.value("select id from Instance where id = 811130001"));
		assertEquals(0, Database.rows("select id from DTWare where declaration = 811130001").size());
		assertEquals(0, Database.rows("select id from DTPresentedDocument where ware in (811130011, 811130012)").size());
		assertEquals(811130003L, Database.value("select id from Instance where id = 811130003"));
		assertEquals(811130021L, Database.value("select id from DTWare where declaration = 811130002"));
	}

	/** The air preliminary information is a kind of its own, searched by its flight fields. */
	@Test
	public void airPreliminaryInformationIsSearchedByItsFlight() throws Exception {
		Client client = Client.admin();
		client.call("showType", "typeName", "TDAirEPI", "aircraftOperatorCode", "OP%", "flightInformationFlightNumber", "FL1%");
		assertEquals(200, client.status());
	}

	/** A declaration moved to the trash is restored from the full journal. */
	@Test
	public void restoreTakesADeclarationOutOfTheTrash() throws Exception {
		Sql.load("restoreFromTrash");
		Client client = Client.admin();
		client.call("showTypeDT", "typeName", "DTDeclaration", "anyName", "J-RS");
		client.call("deleteDirectly", "iid", "811140001", "toTrash", "1");
		assertEquals(1, Database.value("select isTrash from AbstractDTDeclaration where id = 811140001"));
		client.call("showType", "typeName", "DTDeclaration", "show_all", "1");
		client.call("restore", "iid", "811140001");
		assertEquals(200, client.status());
		assertEquals(0, Database.value("select isTrash from AbstractDTDeclaration where id = 811140001"));
	}
}
