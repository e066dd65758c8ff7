package com.torvaren.customs.convert;

import static org.junit.Assert.assertEquals;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The declarations chosen in a journal (convertKindToKindChoose) become declarations of
 * another kind (convertKindToKind); some kinds choose documents or vehicles in between. The
 * sources (convert/sources.sql, ids 818...) are loaded before any client logs in.
 */
public class ConvertTest {

	@BeforeClass
	public static void load() throws Exception {
		Database.script("/convert/sources.sql");
	}

	/**
	 * A DT with two wares becomes a TD with those wares (the extra description line
	 * joined to the description), journaled; converting with nothing chosen makes nothing.
	 */
	@Test
	public void declarationBecomesAnotherKind() throws Exception {
		Client client = Client.admin();
		client.call("convertKindToKind", "cid", "s_convertNothing", "prefix", "td", "typeName", "TDIm");
		assertEquals(200, client.status());
		assertEquals(0, Database.rows("select id from TDDeclaration where outNumber = 'CONV-DT1'").size());
		convert(client, "td", "DTEDIm40", "818010000", "TDIm");
		Object td = Database.value("select id from TDDeclaration where outNumber = 'CONV-DT1'");
		assertEquals("1 Bolts (steel)|2 Nuts", join("select wareIndex, description from TDWare where declaration = ?"
				+ " order by wareIndex", td));
		assertEquals("CONVERT_DECLARATION admin", Database.value("select eventType || ' ' || userName from USERLOG where id = ?", td));
	}

	/** The wares chosen by number are the only ones copied; with none chosen a DTS-1 has none. */
	@Test
	public void chosenWaresRestrictTheCopy() throws Exception {
		Client client = Client.admin();
		convert(client, "dcc1", "DTEDIm40", "818020000", "ImportDcc1Declaration", "wind", "2");
		convert(client, "dcc1", "DTEDIm40", "818020000", "ImportDcc1Declaration");
		List<Object[]> rows = Database.rows("select (select count(*) from Dcc1Wares w where w.declaration = d.id),"
				+ " (select max(wareIndex) from Dcc1Wares w where w.declaration = d.id), dopInfo from Dcc1Declaration d"
				+ " where outNumber = 'CONV-DCC' order by id");
		assertEquals("1 2 null", join(rows.get(0)));
		assertEquals("0 null ТАМОЖЕННАЯ СТОИМОСТЬ ТОВАРОВ РАВНА ЦЕНЕ, ФАКТИЧЕСКИ УПЛАЧЕННОЙ ИЛИ ПОДЛЕЖАЩЕЙ УПЛАТЕ",
				join(rows.get(1)));
	}

	/** Into an EPI the conversion builds the wares and their consignment itself, once. */
	@Test
	public void listsBuiltByTheConversionAreMadeOnce() throws Exception {
		Client client = Client.admin();
		convert(client, "epiFromTd", "TDIm", "818030000", "EpiAutoDeclaration", "wind", "1-2");
		Object epi = Database.value("select id from EpiDeclaration where outNumber = 'CONV-TD'");
		assertEquals("ДОВЕРЕННОСТЬ", Database.value("select attorney from EpiDeclaration where id = ?", epi));
		assertEquals("1 7318150000 1|2 7318160000 1", join("select wareIndex, nomenclatureCode, (select count(*)"
				+ " from EpiWareConsignment c where c.id = w.wareConsignment and c.declaration = w.declaration)"
				+ " from EpiDefaultedWare w where declaration = ? order by wareIndex", epi));
	}

	/** An express-cargo correction goes back into the express-cargo DT with waybills and wares of that kind. */
	@Test
	public void expressCargoWaybillsTakeTheTargetKind() throws Exception {
		Client client = Client.admin();
		convert(client, "kdtToDt", "KECDTDeclaration", "818040000", "ECDTDeclaration");
		Object ec = Database.value("select id from ECDeclaration where outNumber = 'CONV-EC' and id <> 818040000");
		assertEquals("ECDTIndividualWaybill WB-1", join("select t.name, b.regNum from ECIndividualWaybill b"
				+ " join Type t on t.id = b.type where b.declaration = ?", ec));
		assertEquals("1 ECDTWare|2 ECDTWare", join("select w.wareIndex, t.name from ECWare w join Type t on t.id = w.type"
				+ " where w.declaration = ? order by w.wareIndex", ec));
	}

	/**
	 * The documents of the wares chosen for an EAD become its documents (graph 44, with the wares
	 * they belong to); the vehicles chosen in a PD become the wares of a recycling-fee DT.
	 */
	@Test
	public void documentsAndVehiclesAreChosenFirst() throws Exception {
		Client client = Client.admin();
		client.call("convertKindToKindChoose", "cid", "s_eadFromDt", "prefix", "ead", "typeName", "DTEDIm40", "iid", "818050000");
		client.call("convertKindToKindChooseDocument", "cid", "s_eadFromDt", "csc", "s_eadFromDtDocuments", "prefix", "ead", "typeName", "EADDeclaration");
		client.call("convertKindToKind", "cid", "s_eadFromDt", "prefix", "ead", "typeName", "EADDeclaration", "wind", "1-2");
		assertEquals("44 INV-1 1|44 CMR-3 2", join("select graph, docNumber, wareNumbers from EADDocument where declaration ="
				+ " (select id from EADDeclaration where outNumber = 'CONV-EAD') order by sortIndex"));
		client.call("convertKindToKindChoose", "cid", "s_usFromPd", "prefix", "usFromPD", "typeName", "PDDeclaration", "iid", "818060000");
		client.call("convertKindToKindChooseTransportDetails", "cid", "s_usFromPd", "csc", "s_usFromPdVehicles", "prefix", "usFromPD", "typeName", "DTUSFL");
		client.call("convertKindToKind", "cid", "s_usFromPd", "prefix", "usFromPD", "typeName", "DTUSFL", "wind", "2");
		assertEquals(200, client.status());
		assertEquals("VIN002 1200.0 111", join("select w.utAutoVin, w.quantity, w.unitCode from DTWare w"
				+ " join AbstractDTDeclaration d on d.id = w.declaration where d.outNumber = 'CONV-PD'"));
	}

	private static void convert(Client client, String prefix, String from, String iid, String to, String... more)
			throws Exception {
		String cid = "s_" + prefix;
		client.call("convertKindToKindChoose", "cid", cid, "prefix", prefix, "typeName", from, "iid", iid);
		String[] parameters = new String[6 + more.length];
		System.arraycopy(new String[] { "cid", cid, "prefix", prefix, "typeName", to }, 0, parameters, 0, 6);
		System.arraycopy(more, 0, parameters, 6, more.length);
		client.call("convertKindToKind", parameters);
		assertEquals(200, client.status());
	}

	/** The rows of the query, columns joined by blanks and rows by "|". */
	private static String join(String sql, Object... parameters) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Object[] row : Database.rows(sql, parameters)) {
			s.append(s.length() == 0 ? "" : "|").append(join(row));
		}
		return s.toString();
	}

	private static String join(Object[] row) {
		StringBuilder s = new StringBuilder();
		for (Object value : row) {
			s.append(s.length() == 0 ? "" : " ").append(value);
		}
		return s.toString();
	}
}
