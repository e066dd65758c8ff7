package com.torvaren.customs.imports;

import static org.junit.Assert.assertEquals;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * A legacy archive (a ZIP of dBase tables) is read into the declaration open in the
 * parent context. src/test/resources/imports/dbf holds a utilization declaration: its table
 * Y002TS2 (two wares) and Y002G44 (their documents; only those of kind 02 are taken). A cargo
 * declaration of the same numbers has DECL and TOVAR (two wares), and takes Y002G44 as its G44;
 * a customs value declaration has DTC1 and DTC1DOBL (two wares).
 */
public class DbfImportTest {

	@Test
	public void utilizationDeclarationIsReadFromItsTables() throws Exception {
		Database.update("insert into Instance (id, type) values (717180001, (select id from Type where name = 'DTUtilizationFL'))");
		Database.update("insert into AbstractDTDeclaration (id, outNumber) values (717180001, 'DBF-UT')");
		Client client = Client.admin();
		client.call("edit", "cid", "s_dbfImport", "typeName", "DTUtilizationFL", "iid", "717180001");
		client.upload("importDBF", "fileName", "ut.zip", zip("Y002TS2.DBF", "Y002TS2.DBF", "Y002G44.DBF", "Y002G44.DBF"),
			"cid", "s_dbfImport", "csc", "s_dbfUtilizationFile");
		assertEquals(200, client.status());
		assertEquals("2024-02-02 Иванов Иван Иванович MP1234567 Минск 276", XmlImportTest.rows("select declarationDate, "
			+ "declarantIdCardFIO, declarantIdCardNumber, declarantIdCardCity, DispatchCountryCode from AbstractDTDeclaration where id = 717180001"));
		assertEquals("1 8703231981 BMW X5 xDrive 2993.0|2 8703239013 AUDI A6 1984.0", XmlImportTest.rows("select wareIndex, "
			+ "nomenclatureCode, utAutoMark, utAutoModel, quantity from DTWare where declaration = 717180001 order by wareIndex"));
		assertEquals("1 ТПО-1 05999|2 ТПО-2 05999", XmlImportTest.rows("select w.wareIndex, d.prDocumentNumber, d.PrDocumentModeCodeCode "
			+ "from DTPresentedDocument d join DTWare w on d.ware = w.id where w.declaration = 717180001 order by w.wareIndex"));

		// an archive of two declarations' tables is not one declaration: nothing is read
		Database.update("insert into Instance (id, type) values (717180002, (select id from Type where name = 'DTUtilizationFL'))");
		Database.update("insert into AbstractDTDeclaration (id, outNumber) values (717180002, 'DBF-UT-2')");
		client.call("edit", "cid", "s_dbfMixedImport", "typeName", "DTUtilizationFL", "iid", "717180002");
		client.upload("importDBF", "fileName", "two.zip", zip("Y002TS2.DBF", "Y002TS2.DBF", "DTC1.DBF", "Y002G44.DBF"),
			"cid", "s_dbfMixedImport", "csc", "s_dbfMixedFile");
		assertEquals(200, client.status());
		assertEquals("null 0", XmlImportTest.rows("select declarationDate, (select count(*) from DTWare where declaration = 717180002) "
			+ "from AbstractDTDeclaration where id = 717180002"));
	}

	@Test
	public void cargoDeclarationIsReadFromItsTables() throws Exception {
		Client client = CsvImportTest.open(717180003L, "Declaration", "Declaration", "s_dbfImport");
		// its other tables are DTC1DOBL's, with rows of another declaration only
		List<String> tables = new ArrayList<String>(Arrays.asList("DECL.DBF", "DECL.DBF", "TOVAR.DBF", "TOVAR.DBF", "G44.DBF", "Y002G44.DBF"));
		for (String t : new String[] {"G48", "G20", "G21", "G18", "GB", "G40", "G47", "G313", "G316"}) {
			tables.addAll(Arrays.asList(t + ".DBF", "DTC1DOBL.DBF"));
		}
		client.upload("importDBF", "fileName", "cargo.zip", zip(tables.toArray(new String[0])), "cid", "s_dbfImport", "csc", "s_dbfCargoFile");
		// the registration number ends in the declaration's id
		assertEquals("06611/020224/0180003 7 ЭК 10", XmlImportTest.rows("select registrationNumber, placeAmount, kind, symbol"
			+ " from Declaration where id = 717180003"));
		assertEquals("1 4407119300 1200.5|2 4418910000 300.0", XmlImportTest.rows("select wareIndex, nomenclatureCode,"
			+ " grossWeight from Ware where declaration = 717180003 order by wareIndex"));
		assertEquals("1 02 ТПО-1|2 01 СЧЕТ-9|2 02 ТПО-2", XmlImportTest.rows("select w.wareIndex, d.regCode, d.number from"
			+ " WareDocument d join Ware w on d.ware = w.id where w.declaration = 717180003 order by w.wareIndex, d.regCode"));
	}

	@Test
	public void customsValueDeclarationIsReadFromItsTables() throws Exception {
		Client client = CsvImportTest.open(717180004L, "ImportDcc1Declaration", "Dcc1Declaration", "s_dbfImport");
		// its positions table, Y002G44, has rows of another declaration only
		client.upload("importDBF", "fileName", "dtc1.zip", zip("DTC1.DBF", "DTC1.DBF", "DTC1DOBL.DBF", "DTC1DOBL.DBF",
			"DTC1_gg.DBF", "Y002G44.DBF"), "cid", "s_dbfImport", "csc", "s_dbfValueFile");
		assertEquals("06611/050324/0180004 06611/050324/0000012 2024-03-05", XmlImportTest.rows("select dccNumber, cargoNumber,"
			+ " declarationDate from Dcc1Declaration where id = 717180004"));
		assertEquals("1 4407119300 5000.0|2 4418910000 1250.75", XmlImportTest.rows("select wareIndex, nomenclatureCode,"
			+ " invoiceCost from Dcc1Wares where declaration = 717180004 order by wareIndex"));
	}

	/** A ZIP of entries named by the first of each pair, holding the test table named by the second. */
	private static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(XmlImportTest.read("dbf/" + entries[i + 1]));
			}
		}
		return bytes.toByteArray();
	}
}
