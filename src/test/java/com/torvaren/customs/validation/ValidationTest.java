package com.torvaren.customs.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.sql.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The controls of the open document (val), validateOnXSD and the non-tariff checks of the wares
 * through the program, on documents stored in its database.
 */
public class ValidationTest {

	private static final long ID = 9100000000L;
	private static final Date TODAY = new Date(System.currentTimeMillis());

	@BeforeClass
	public static void documents() throws Exception {
		// a DT with two wares, a KDT, a TD, a VDT and a cargo declaration, each with a ware
		document(ID, "DTEDIm40", "AbstractDTDeclaration");
		ware(ID + 1, "DTEDIm40Ware", "DTWare", ID, 1, "8703231981");
		ware(ID + 2, "DTEDIm40Ware", "DTWare", ID, 2, "0101210000");
		document(ID + 10, "KDTIm40", "KDTDeclaration");
		ware(ID + 11, "KDTWare", "KDTWare", ID + 10, 1, "8703231981");
		document(ID + 20, "TDTr", "TDDeclaration");
		ware(ID + 21, "TDTrWare", "TDWare", ID + 20, 1, "8703231981");
		document(ID + 30, "VDTDeclaration", "VDTDeclaration");
		ware(ID + 31, null, "VDTWare", ID + 30, 1, null);
		document(ID + 40, "Declaration", "Declaration");
		ware(ID + 41, null, "Ware", ID + 40, 1, "8703231981");
		// the zero rates of passenger cars (list 5122374) by a decree, and the declaration type
		// ИМ40 of the DT
		instance(ID + 50, "NoTariffList");
		Database.update("insert into NOTARIFFLIST (id, code, name) values (?, '5122374', 'Запреты и ограничения')", ID + 50);
		instance(ID + 51, "NoTariff");
		Database.update("insert into NOTARIFF (id, notarifflistcode, nomenclaturecode, longname, basison, ondate, offdate)"
			+ " values (?, '5122374', '8703', 'Легковые автомобили', 'D-1', ?, ?)", ID + 51, Date.valueOf("2000-01-01"), Date.valueOf("2099-12-31"));
		instance(ID + 52, "NsiDocument");
		Database.update("insert into Document (id, number, name) values (?, 'D-1', 'Указ № 1')", ID + 52);
		instance(ID + 53, "DeclarationTypeClassifier");
		Database.update("insert into DeclarationType (id, code, kindCode, onDate) values (?, 'ИМ40', 'ИМ', ?)", ID + 53, Date.valueOf("2000-01-01"));
	}

	@Test
	public void validatesTheOpenDocument() throws Exception {
		Client client = Client.admin();
		String[][] documents = {{"DTEDIm40", "0"}, {"DTEDIm40Ware", "1"}, {"KDTIm40", "10"}, {"TDTr", "20"}, {"VDTDeclaration", "30"},
			{"Declaration", "40"}};
		for (String[] d : documents) {
			String cid = "s_val" + d[1];
			client.call("edit", "cid", cid, "typeName", d[0], "iid", String.valueOf(ID + Long.parseLong(d[1])));
			assertEquals(d[0], 200, client.status());
			// a control that fails leaves no error list, and the filtering of the list then fails
			String page = client.call("val", "cid", cid, "check", "true");
			assertEquals(d[0], 200, client.status());
			assertTrue(d[0] + page, page.contains("<h2>errors</h2>\n<table>"));
			// again, only filtering the kept list (warnings and information left out)
			client.call("val", "cid", cid, "warning", "false", "info", "false");
			assertEquals(d[0], 200, client.status());
		}
	}

	@Test
	public void xsdValidation() throws Exception {
		// a DT of its own whose two wares have codes of 10 digits, then one of 6
		document(ID + 60, "DTEDIm40", "AbstractDTDeclaration");
		ware(ID + 61, "DTEDIm40Ware", "DTWare", ID + 60, 1, "8703231981");
		ware(ID + 62, "DTEDIm40Ware", "DTWare", ID + 60, 2, "0101210000");
		String[] call = {"cid", "s_xsd", "iid", String.valueOf(ID + 60), "typeName", "DTEDIm40", "declType", "dt1"};
		Client client = Client.admin();
		String page = client.call("validateOnXSD", call);
		assertEquals(page, 200, client.status());
		assertTrue(page, page.contains("<h2>isValid</h2>\n<div>true</div>"));
		Database.update("update DTWare set nomenclatureCode = '870323' where id = ?", ID + 61);
		// a new log-in, whose session has not loaded the DT yet
		client = Client.admin();
		page = client.call("validateOnXSD", call);
		assertTrue(page, page.contains("<h2>isValid</h2>\n<div>false</div>") && page.contains("<h2>errorsXSD</h2>"));
		assertTrue(page, page.contains("SAXParseException") && page.contains("870323"));
	}

	@Test
	public void nonTariffChecksOfTheWares() throws Exception {
		Client client = Client.admin();
		client.call("edit", "cid", "s_nt", "typeName", "DTEDIm40", "iid", String.valueOf(ID));
		String bans = client.call("validateBansAndLimits", "cid", "s_nt", "csc", "s_bans");
		assertEquals(200, client.status());
		String data = client.call("validateNoTariffAll", "cid", "s_nt", "csc", "s_zero");
		assertEquals(200, client.status());
		assertTrue(bans + data, bans.contains("<td>Легковые автомобили</td>") && data.contains("<td>ИМ40</td>"));
		// the ban list found for the car, and none for the horse
		String car = data.substring(data.indexOf("<td>8703231981</td>"), data.indexOf("<td>0101210000</td>"));
		String horse = data.substring(data.indexOf("<td>0101210000</td>"));
		assertTrue(data, car.contains("<th>name</th><td>Легковые автомобили</td>") && !horse.contains("<th>name</th>"));
		// a TD has no declaration type in the model: the check refuses it
		client.call("edit", "cid", "s_nttd", "typeName", "TDTr", "iid", String.valueOf(ID + 20));
		String answer = client.call("validateNoTariffAll", "cid", "s_nttd", "csc", "s_zerotd");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("UJSException: В модели отсутствует тип декларации."));
	}

	@Test
	public void bansOfList4626696AreFound() throws Exception {
		// a ware whose ban stands in list 4626696
		document(ID + 70, "DTEDIm40", "AbstractDTDeclaration");
		ware(ID + 71, "DTEDIm40Ware", "DTWare", ID + 70, 1, "0301110000");
		instance(ID + 72, "NoTariff");
		Database.update("insert into NOTARIFF (id, notarifflistcode, nomenclaturecode, longname, basison, ondate, offdate)"
			+ " values (?, '4626696', '0301', 'Живая рыба', 'D-1', ?, ?)", ID + 72, Date.valueOf("2000-01-01"), Date.valueOf("2099-12-31"));
		Client client = Client.admin();
		client.call("edit", "cid", "s_nt4", "typeName", "DTEDIm40", "iid", String.valueOf(ID + 70));
		String bans = client.call("validateBansAndLimits", "cid", "s_nt4", "csc", "s_bans4");
		assertEquals(200, client.status());
		assertTrue(bans, bans.contains("<td>Живая рыба</td>"));
		// a declaration not dated yet is checked on today's date
		document(ID + 73, "DTEDIm40", "AbstractDTDeclaration");
		Database.update("update AbstractDTDeclaration set declarationDate = null where id = ?", ID + 73);
		ware(ID + 74, "DTEDIm40Ware", "DTWare", ID + 73, 1, "0301110000");
		client.call("edit", "cid", "s_nt5", "typeName", "DTEDIm40", "iid", String.valueOf(ID + 73));
		bans = client.call("validateBansAndLimits", "cid", "s_nt5", "csc", "s_bans5");
		assertTrue(bans, client.status() == 200 && bans.contains("<td>Живая рыба</td>"));
	}

	private static void instance(long id, String type) throws Exception {
		Database.update("insert into Instance (id, type) values (?, (select id from Type where name = ?))", id, type);
	}

	private static void document(long id, String type, String table) throws Exception {
		instance(id, type);
		Database.update("insert into " + table + " (id, declarationDate) values (?, ?)", id, TODAY);
	}

	/**
	 * A ware of the declaration; type is null for a ware table without a type column.
	 */
	private static void ware(long id, String type, String table, long declaration, int index, String code) throws Exception {
		if (type == null) {
			Database.update("insert into " + table + " (id, declaration, wareIndex) values (?, ?, ?)", id, declaration, index);
		} else {
			Database.update("insert into " + table + " (id, type, declaration, wareIndex, sortIndex, nomenclatureCode)"
				+ " values (?, (select id from Type where name = ?), ?, ?, ?, ?)", id, type, declaration, index, index, code);
		}
	}
}
