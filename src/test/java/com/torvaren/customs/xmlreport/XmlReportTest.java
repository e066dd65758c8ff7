package com.torvaren.customs.xmlreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML report of selected declarations through the program: step 1 of DT, TD and ST
 * keeps the selection and the field tree in the context, step 2 (ST's Export) saves the chosen
 * fields and builds the document of them with the ST builder, as XML or as a ZIP of one per
 * declaration.
 */
public class XmlReportTest {

	private static final long ID = 815000000L;

	@BeforeClass
	public static void documents() throws Exception {
		document(ID + 1, "STIm", "STDeclaration", "0123456789abcdef0123456789abcdef");
		document(ID + 2, "STIm", "STDeclaration", "fedcba9876543210fedcba9876543210");
		Database.update("insert into STWare (id, type, declaration, wareIndex, nomenclatureCode, description) values"
			+ " (?, (select id from Type where name = 'STImWare'), ?, 1, '1905310000', 'Печенье'),"
			+ " (?, (select id from Type where name = 'STImWare'), ?, 1, '1806321000', 'Шоколад')", ID + 3, ID + 1, ID + 4, ID + 2);
		document(ID + 11, "DTEDIm40", "AbstractDTDeclaration", "aaaabbbbccccddddeeeeffff00001111");
		document(ID + 12, "DTEDIm40", "AbstractDTDeclaration", "aaaabbbbccccddddeeeeffff00002222");
		document(ID + 21, "TDTr", "TDDeclaration", "bbbbccccddddeeeeffff000011112222");
	}

	@Test
	public void exportsTheChosenFields() throws Exception {
		Client client = Client.admin();
		// step 1 of DT and TD (their step 2 is not in the program)
		String page = client.call("dtExportXmlReport", "cid", "x_dt", "typeName", "DTEDIm40", "iid", String.valueOf(ID + 11),
			"iid", String.valueOf(ID + 12));
		assertEquals(200, client.status());
		assertTrue(page, page.contains("<td>X-815000012</td>"));
		page = client.call("tdExportXmlReport", "cid", "x_td", "typeName", "TDTr", "iid", String.valueOf(ID + 21));
		assertEquals(200, client.status());
		assertTrue(page, page.contains("<td>X-815000021</td>"));
		// ST: two declarations and an id that has none (left out)
		page = client.call("stExportXmlReport", "cid", "x_st", "typeName", "STIm", "iid", String.valueOf(ID + 1), "iid", String.valueOf(ID + 2),
			"iid", String.valueOf(ID + 99));
		assertEquals(200, client.status());
		// the group that follows the lone field "Дата отгрузки/поступления" of the tree is shown too
		assertTrue(page, page.contains("<b>Признак корректировки</b>"));
		// fields 0, 3 and 74 of the tree: the unique key, the outgoing number and the ware's code
		client.call("stExport", "cid", "x_st", "wind", "0,3,74", "isZip", "false");
		assertEquals(200, client.status());
		assertEquals("<STDeclarations><STDeclaration><outNumber>X-815000001</outNumber><uniqueKey>0123456789abcdef0123456789abcdef"
			+ "</uniqueKey><STWare><nomenclature.code>1905310000</nomenclature.code></STWare></STDeclaration><STDeclaration>"
			+ "<outNumber>X-815000002</outNumber><uniqueKey>fedcba9876543210fedcba9876543210</uniqueKey><STWare><nomenclature.code>"
			+ "1806321000</nomenclature.code></STWare></STDeclaration></STDeclarations>", elements(client.body()));
		// fields 3 and 80 as a ZIP: one document per declaration, named by its key
		client.call("stExport", "cid", "x_st", "wind", "3,80", "isZip", "true");
		Map<String, String> files = new TreeMap<String, String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(client.body()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				files.put(entry.getName(), elements(zip.readAllBytes()));
			}
		}
		assertEquals("{01234567-89ab-cdef-0123-456789abcdef_ST.xml=<STDeclarations><STDeclaration><outNumber>X-815000001</outNumber>"
			+ "<STWare><description>Печенье</description></STWare></STDeclaration></STDeclarations>, fedcba98-7654-3210-fedc-ba9876543210_ST.xml="
			+ "<STDeclarations><STDeclaration><outNumber>X-815000002</outNumber><STWare><description>Шоколад</description></STWare>"
			+ "</STDeclaration></STDeclarations>}", files.toString());
		Properties chosen = new Properties();
		try (InputStream in = new FileInputStream(new File(System.getProperty("customs.home"), "properties/streport.properties"))) {
			chosen.load(in);
		}
		assertEquals("{description=1, outNumber=1}", new TreeMap<Object, Object>(chosen).toString());
	}

	/** The elements of an XML document, without its declaration and the white space between them. */
	private static String elements(byte[] xml) {
		String text = new String(xml, StandardCharsets.UTF_8);
		return text.substring(text.indexOf("?>") + 2).replaceAll(">\\s+<", "><").trim();
	}

	@Test
	public void exportNeedsSelectedDeclarations() throws Exception {
		Client client = Client.admin();
		// no declaration has the id: the selection is empty and step 2 has no document to name
		client.call("stExportXmlReport", "cid", "x_none", "typeName", "STIm", "iid", String.valueOf(ID + 99));
		assertEquals(200, client.status());
		String answer = client.call("stExport", "cid", "x_none", "wind", "0", "isZip", "true");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("NoSuchElementException"));
		// an id that is no number ends step 1
		answer = client.call("stExportXmlReport", "cid", "x_none", "typeName", "STIm", "iid", "12a");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("NumberFormatException"));
	}

	private static void document(long id, String type, String table, String uniqueKey) throws Exception {
		Database.update("insert into Instance (id, type) values (?, (select id from Type where name = ?))", id, type);
		Database.update("insert into " + table + " (id, uniqueKey, outNumber) values (?, ?, ?)", id, uniqueKey, "X-" + id);
	}
}
