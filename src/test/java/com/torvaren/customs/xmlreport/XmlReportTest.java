package com.torvaren.customs.xmlreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job X01 (the XML report of selected declarations) through the program: step 1 of DT, TD and ST
 * keeps the selection and the field tree in the context, step 2 (ST's Export) saves the chosen
 * fields and builds the document with the ST builder, which the program does not hold.
 */
public class XmlReportTest {

	private static final long ID = 815000000L;

	@BeforeClass
	public static void documents() throws Exception {
		document(ID + 1, "STIm", "STDeclaration", "0123456789abcdef0123456789abcdef");
		document(ID + 2, "STIm", "STDeclaration", "fedcba9876543210fedcba9876543210");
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
		client.call("stExportXmlReport", "cid", "x_st", "typeName", "STIm", "iid", String.valueOf(ID + 1), "iid", String.valueOf(ID + 2),
			"iid", String.valueOf(ID + 99));
		assertEquals(200, client.status());
		// fields 0, 3, 5 and 6 of the tree: the unique key, the outgoing number, registration A and its date
		String answer = client.call("stExport", "cid", "x_st", "wind", "0,3,5,6", "isZip", "false");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("ClassNotFoundException: com.torvaren.customs.converter.xml.st.STAllXMLBuilder"));
		Properties chosen = new Properties();
		try (InputStream in = new FileInputStream(new File(System.getProperty("customs.home"), "properties/streport.properties"))) {
			chosen.load(in);
		}
		assertEquals("{dateA=1, outNumber=1, regNumA=1, uniqueKey=1}", new TreeMap<Object, Object>(chosen).toString());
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
