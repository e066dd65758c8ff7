package com.torvaren.customs.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Random;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

/**
 * What a document takes from the customs server (its stand-in) and from the
 * registration database (its stand-in, setting customs.eclient.url): an EPI fetched by its number,
 * the document GUID of a preceding certificate, the registration of a declaration, the seals of a
 * transit declaration, the corrections of a DT. The commands work on a document opened with
 * "edit" and saved after. The administrator works for the client 101561144, whose settings hold
 * its tax number and the identifier of its database, as that client's installation has them: the
 * client for whom EPI search, the registration database and the correction check are there.
 */
public class RequestDocumentsTest {

	private static final String NASED = System.getProperty("customs.eclient.url", "jdbc:mysql://localhost:3306/nased");

	private String guid;
	private Client client;

	@Before
	public void userOfTheClient() throws Exception {
		guid = UUID.randomUUID().toString();
		Database.update("update users set ncesGuid = ? where nick = 'admin'", guid);
		Database.update("update SettingsValue set value = '101561144' where id = 1");
		Database.update("insert into SettingsValue (id, name, value, userID) values (9182700000, 'OWN_IDENTIFICATOR', "
			+ "'dd3a6d0a-ad85-4761-bb42-ca8d8484f803', 0)");
		client = Client.admin();
	}

	@After
	public void noClient() throws Exception {
		Database.update("update SettingsValue set value = '' where id = 1");
		Database.update("delete from SettingsValue where id = 9182700000");
	}

	/** The EPI that customs holds under a registration number is fetched and imported. */
	@Test
	public void epiIsFetchedByItsNumberAndImported() throws Exception {
		String regNo = number();
		String epi;
		try (InputStream in = getClass().getResourceAsStream("/imports/epiauto_piat.xml")) {
			epi = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("PIAT-6", "PIAT-" + regNo);
		}
		CustomsServer.decide(CustomsServer.send(guid, key(), epi, "epi"), null, null, "status_id", "8", "reg_no", regNo);
		assertTrue(client.call("searchEpiByRegno", "regno", regNo).contains("<status><![CDATA[OK]]></status>"));
		assertEquals("EpiAutoDeclaration 1 Обувь кожаная|EpiAutoDeclaration 2 Сумки", Database.text("|", "select t.name, w.wareIndex, w.description"
			+ " from EpiDeclaration d join Instance i on d.id = i.id join Type t on i.type = t.id join EpiDefaultedWare w"
			+ " on w.declaration = d.id where d.outNumber = ? order by w.wareIndex", "PIAT-" + regNo));
	}

	/** The GUID from customs for a request of the user, else from the registration database; else nothing. */
	@Test
	public void precedingCertificateGetsItsDocumentGuid() throws Exception {
		long rq = CustomsServer.send(guid, key(), "<GC/>", "certificate");
		CustomsServer.decide(rq, null, null, "status_id", "8", "reg_no", "06611/171224/9182761", "doc_guid", "DOC-" + rq);
		request(9182706101L, rq, null, "06611/171224/9182761", null, null, null);
		nased("insert into requests (rq_regno, rq_docguid) values ('06611/171224/9182762', 'DOC-NASED')");
		for (int i = 1; i <= 3; i++) {
			document(9182706000L + i, 6600, "GuaranteeCertificate", null);
			onDocument("GuaranteeCertificate", 9182706000L + i, "loadIdentificator", "precedingCertificateNumber", "06611/171224/918276" + i);
		}
		assertEquals("DOC-" + rq + " 06611/171224/9182761|DOC-NASED 06611/171224/9182762|null null", Database.text("|", "select refDocumentID,"
			+ " precedingCertificateNumber from GuaranteeCertificate where id between 9182706001 and 9182706003 order by id"));
	}

	/**
	 * DT, US, VDT and (its registration database knowing nothing) KTS from the local copy of
	 * their request, KDT from the registration database.
	 */
	@Test
	public void declarationsGetTheirRegistrationFromTheirRequest() throws Exception {
		String[][] kinds = { { "DTIm40", "1010", "AbstractDTDeclaration", "dtFillRegInfoFromRequest" },
			{ "KDTIm40", "2006", "KDTDeclaration", "kDTFillRegInfoFromRequest" },
			{ "KDTTs", "2002", "KDTDeclaration", "kTSFillRegInfoFromRequest" },
			{ "DTUSFL", "7811", "AbstractDTDeclaration", "usFillRegInfoFromRequest" },
			{ "VDTDeclaration", "3000", "VDTDeclaration", "vdtFillRegInfoFromRequest" } };
		UUID kdt = UUID.randomUUID();
		nased("insert into requests (rq_fileguid, rq_regno, rq_appno, rq_datereg) values (?, '06611/171224/9182779', 'N-1',"
			+ " '2024-11-01 09:00:00')", kdt.toString());
		for (int i = 0; i < kinds.length; i++) {
			long id = 9182707000L + i;
			String key = i == 1 ? kdt.toString().replace("-", "") : key();
			document(id, Long.parseLong(kinds[i][1]), kinds[i][2], key);
			if (i != 1) {
				request(id + 100, id + 100, key, "06611/171224/918277" + i, "A-" + i, "2024-12-1" + i + " 10:00:00", "2024-12-2" + i + " 10:00:00");
			}
			onDocument(kinds[i][0], id, kinds[i][3]);
		}
		assertEquals("9182707000 06611/171224/9182770 A-0 2024-12-10|9182707001 06611/171224/9182779 null 2024-11-01"
			+ "|9182707002 06611/171224/9182772 null 2024-12-22|9182707003 06611/171224/9182773 A-3 2024-12-13"
			+ "|9182707004 06611/171224/9182774 A-4 null", Database.text("|", "select id, regNumA, regNumC, dateC from AbstractDTDeclaration"
			+ " where id between 9182707000 and 9182707099 union all select id, regNumA, regNumC, dateC from KDTDeclaration"
			+ " where id between 9182707000 and 9182707099 union all select id, regNumA, regNumC, dateC from VDTDeclaration"
			+ " where id between 9182707000 and 9182707099 order by 1"));
	}

	/** A transit declaration takes its seals and offices from the permission of customs. */
	@Test
	public void transitGetsItsSealsFromThePermission() throws Exception {
		String key = key();
		long rq = CustomsServer.send(guid, key, "<TD/>", "transit");
		CustomsServer.decide(rq, 8, "<PermissionNotice><RegNumber>06611/171224/9182781</RegNumber><RegLnp>LNP-81</RegLnp>"
			+ "<CustomsCode>06611</CustomsCode><Delivery><DeliveryCustomsCode>06649</DeliveryCustomsCode><DeliveryStampNumber>S-1, S-2"
			+ "</DeliveryStampNumber><DeliveryStampCount>2</DeliveryStampCount><DeliveryDateLimit>2024-12-27</DeliveryDateLimit>"
			+ "</Delivery></PermissionNotice>", "status_id", "8");
		request(9182708101L, rq, key, null, null, null, null);
		document(9182708001L, 3516, "TDDeclaration", key);
		onDocument("TDTr", 9182708001L, "fillSealInfoFromRequest");
		assertEquals("LNP-81 06611/171224/9182781 06611 06649 S-1, S-2 2 2024-12-27", Database.text("|", "select inspLNP, regNumA,"
			+ " dispatchCustomsOfficeCode, destinationCustomsOfficeCode, sealNumber, sealQuantity, deliveryTerm from TDDeclaration"
			+ " where id = 9182708001"));
	}

	/**
	 * The registration database is asked for the corrections of a registered DT (what it answers
	 * stays in the session, for the client's view); not for a document of another kind.
	 */
	@Test
	public void correctionsOfADtAreLookedUp() throws Exception {
		String regNo = "06611/171224/" + number();
		nased("insert into requests (rq_regno, rq_datereg, rq_remark, rq_prev_regno) values ('06611/171224/9182791',"
			+ " '2024-12-18 09:00:00', 'correction', ?)", regNo);
		document(9182709001L, 1010, "AbstractDTDeclaration", null);
		document(9182709002L, 2006, "KDTDeclaration", null);
		Database.update("update AbstractDTDeclaration set regNumA = ? where id = 9182709001", regNo);
		Database.update("update KDTDeclaration set regNumA = ? where id = 9182709002", regNo);
		nased("set global log_output = 'TABLE'");
		nased("set global general_log = 1");
		try {
			client.call("checkCorrectionExists", "typeName", "KDTIm40", "iid", "9182709002");
			assertEquals("", calls(regNo));
			String page = client.call("checkCorrectionExists", "typeName", "DTIm40", "iid", "9182709001");
			assertEquals(200, client.status());
			assertTrue(page, page.contains("<td>06611/171224/9182791</td>"));
		} finally {
			nased("set global general_log = 0");
		}
		assertEquals("CALL getRegKDTNum('" + regNo + "')", calls(regNo));
	}

	/** The calls of getRegKDTNum for the number that the registration database logged. */
	private static String calls(String regNo) throws Exception {
		return nased("select convert(argument using utf8) from mysql.general_log where argument like"
			+ " concat('CALL getRegKDTNum(''', ?, '%')", regNo);
	}

	/** Opens the stored document in a context of its own, runs the command on it and saves it. */
	private void onDocument(String type, long id, String cmd, String... parameters) throws Exception {
		String cid = "s_" + id;
		client.call("edit", "cid", cid, "typeName", type, "iid", String.valueOf(id));
		String[] all = new String[parameters.length + 2];
		all[0] = "cid";
		all[1] = cid;
		System.arraycopy(parameters, 0, all, 2, parameters.length);
		client.call(cmd, all);
		assertEquals(cmd, 200, client.status());
		client.call("save", "cid", cid);
		assertEquals(200, client.status());
	}

	private static void document(long id, long type, String table, String uniqueKey) throws Exception {
		Database.update("insert into Instance (id, type) values (?, ?)", id, type);
		Database.update("insert into " + table + " (id, uniqueKey) values (?, ?)", id, uniqueKey);
	}

	/** The local copy of a request of the administrator. */
	private static void request(long id, long rqId, String fileGuid, String regNo, String appNo, String dateApp, String dateReg)
			throws Exception {
		Database.update("insert into Instance (id, type) values (?, 8600)", id);
		Database.update("insert into requests (id, rq_id, user_id, rq_fileguid, rq_regno, rq_appno, rq_dateapp, rq_datereg, rq_st_id)"
			+ " values (?, ?, 0, ?, ?, ?, ?, ?, 8)", id, rqId, fileGuid, regNo, appNo,
			dateApp == null ? null : Timestamp.valueOf(dateApp), dateReg == null ? null : Timestamp.valueOf(dateReg));
	}

	/** Runs SQL on the registration database; a query gives its first column, rows joined by "|". */
	private static String nased(String sql, Object... parameters) throws Exception {
		try (Connection c = DriverManager.getConnection(NASED, "test", "test"); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				st.setObject(i + 1, parameters[i]);
			}
			StringBuilder b = new StringBuilder();
			if (st.execute()) {
				try (ResultSet rs = st.getResultSet()) {
					while (rs.next()) {
						b.append(b.length() > 0 ? "|" : "").append(rs.getString(1));
					}
				}
			}
			return b.toString();
		}
	}

	private static String key() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A registration number of seven digits. */
	private static String number() {
		return String.valueOf(1000000 + new Random().nextInt(9000000));
	}
}
