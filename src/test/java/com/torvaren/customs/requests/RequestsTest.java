package com.torvaren.customs.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

/**
 * The journal of requests sent to customs, synced from the customs server
 * (its stand-in), the last answer of customs, revoking, departmental posts, the request reports.
 * The administrator is given a user GUID of the customs server, as a user whose contract was in
 * force got it when signing in.
 */
public class RequestsTest {

	private String guid;
	private String day;

	@Before
	public void userOfTheCustomsServer() throws Exception {
		guid = UUID.randomUUID().toString();
		Database.update("update users set ncesGuid = ?, maxRqUpdate = null where nick = 'admin'", guid);
		day = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
	}

	/** The requests of the user and what customs decided on them become rows; the last document is read. */
	@Test
	public void showRequestsSyncsTheRequestsOfTheUser() throws Exception {
		long first = CustomsServer.send(guid, key(), "<DT/>", "first");
		long second = CustomsServer.send(guid, key(), "<DT/>", "second");
		CustomsServer.decide(second, 8, "<Notice><PermNumber>1</PermNumber><PermDate>2024-12-17</PermDate></Notice>",
			"status_id", "8", "ed_type", "ЭДТТ", "reg_no", "06611/171224/0000123", "date_reg", "2024-12-17T10:00:00");

		Client client = Client.admin();
		String page = client.call("showRequests", "cid", "s_requests", "dateFrom", "01.01.2024");
		assertTrue(page, page.contains("<td>06611/171224/0000123</td>"));
		List<Object[]> rows = Database.rows("select r.rq_id, r.rq_st_id, r.rq_regno, r.rq_remark, u.maxRqUpdate from requests r"
			+ " join users u on r.user_id = u.id where r.rq_id in (?, ?) order by r.rq_id", first, second);
		assertEquals(2, rows.size());
		assertEquals(1L, rows.get(0)[1]);
		assertEquals("first", rows.get(0)[3]);
		assertEquals(8L, rows.get(1)[1]);
		assertEquals("06611/171224/0000123", rows.get(1)[2]);
		assertNotNull(rows.get(1)[4]);

		page = client.call("getRequestLastDocument", "cid", "s_requests", "requestId", String.valueOf(second));
		assertEquals(200, client.status());
		assertTrue(page, page.contains("<th>permDate</th><td>17.12.2024</td>"));
	}

	/** The last document that customs gives in Base64 is read whole. */
	@Test
	public void lastDocumentInBase64IsRead() throws Exception {
		long rq = CustomsServer.send(guid, key(), "<DT/>", "in base64");
		CustomsServer.decide(rq, 8, Base64.getEncoder().encodeToString("<Notice><PermNumber>2</PermNumber><PermDate>2024-12-18</PermDate></Notice>"
			.getBytes(StandardCharsets.UTF_8)), "status_id", "8");
		Client client = Client.admin();
		client.call("showRequests", "cid", "s_requests", "dateFrom", "01.01.2024");
		String page = client.call("getRequestLastDocument", "cid", "s_requests", "requestId", String.valueOf(rq));
		assertEquals(200, client.status());
		assertTrue(page, page.contains("<th>permDate</th><td>18.12.2024</td>"));
	}

	/** A request is revoked, once. */
	@Test
	public void requestIsRevokedOnce() throws Exception {
		long rq = synced(CustomsServer.send(guid, key(), "<DT/>", "to revoke"), "ЭДТТ", null, null);
		Client client = Client.admin();
		assertEquals("{\"errId\":0,\"errDescr\":\"\"}",
			client.call("revokeDocumentService", "revokeXml", "<Revoke/>", "requestId", String.valueOf(rq)));
		assertTrue(CustomsServer.get("/request/" + rq, guid).contains("\"status_id\":18"));
		// a second revocation is refused by the server, and its answer is passed on in the
		// windows-1251 the answer declares
		client.call("revokeDocumentService", "revokeXml", "<Revoke/>", "requestId", String.valueOf(rq));
		String refusal = new String(client.body(), "windows-1251");
		assertTrue(refusal, refusal.startsWith("{\"errId\":2,") && refusal.contains("Заявка уже отозвана или аннулирована"));
	}

	/** A request of another user is neither revoked nor read by a user who sees only his own. */
	@Test
	public void requestOfAnotherUserIsNotRevokedNorRead() throws Exception {
		String other = UUID.randomUUID().toString();
		Object before = Database.value("select ncesGuid from users where id = 1002");
		Database.update("update users set ncesGuid = ? where id = 1002", other);
		try {
			long rq = CustomsServer.send(other, key(), "<DT/>", "of another user");
			CustomsServer.decide(rq, 8, "<Notice><PermNumber>3</PermNumber><PermDate>2024-12-19</PermDate></Notice>", "status_id", "8");
			Database.update("insert into Instance (id, type) values (?, 8600)", 1990000 + rq);
			Database.update("insert into requests (id, rq_id, user_id, rq_dateupdate, rq_dateof, rq_ed_type, rq_st_id)"
				+ " values (?, ?, 1002, current_timestamp, current_timestamp, 'ЭДТТ', 8)", 1990000 + rq, rq);
			Client client = Client.admin();
			String answer = client.call("revokeDocumentService", "revokeXml", "<Revoke/>", "requestId", String.valueOf(rq));
			assertTrue(answer, !answer.contains("\"errId\":0"));
			assertTrue(CustomsServer.get("/request/" + rq, other).contains("\"status_id\":8"));
			client.call("showRequests", "cid", "s_requests", "dateFrom", "01.01.2024");
			String page = client.call("getRequestLastDocument", "cid", "s_requests", "requestId", String.valueOf(rq));
			assertEquals(200, client.status());
			assertTrue(page, !page.contains("19.12.2024"));
		} finally {
			Database.update("update users set ncesGuid = nullif(?, '') where id = 1002", before == null ? "" : before);
		}
	}

	/** A post in force of Belarus is found; an unknown one is not. */
	@Test
	public void departmentalPostIsTold() throws Exception {
		Database.update("insert into Instance (id, type) values (1999001, 132)");
		Database.update("insert into CommonBorderCustoms (id, code, countryCodeDig, onDate) values (1999001, '06649', '112', '2020-01-01')");
		assertEquals("{\"result\":\"1\"}", departmental("06649"));
		assertEquals("{\"result\":\"0\"}", departmental("99999"));
	}

	/** Fetching an EPI by its registration number needs the right of the client. */
	@Test
	public void epiSearchNeedsTheRightOfTheClient() throws Exception {
		String answer = Client.admin().call("searchEpiByRegno", "regno", "1234567");
		assertTrue(answer, answer.contains("<status><![CDATA[WS_ERROR_RESPONSE]]></status>") && answer.contains("Недостаточно прав"));
	}

	/** The ids of released requests and the report of TD and EPI requests are written to files. */
	@Test
	public void reportsAreWrittenToFiles() throws Exception {
		long td = synced(CustomsServer.send(guid, key(), "<TD/>", "transit"), "ЭДТТ", "06611/171224/0000777", "P-777");
		File dir = Files.createTempDirectory("reports").toFile();
		Database.update("insert into SettingsValue (id, name, value, userID) values (1999002, 'CLIENT_EXPORT_REPORT_ST_PATH', ?, 0)",
			dir.getPath());
		Client client = Client.admin();
		String tomorrow = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 86400000L));

		client.call("getRqIdForReport", "dateFrom", "01.01.2024", "dateTo", tomorrow);
		String ids = new String(Files.readAllBytes(new File(dir, "st_rqIds_01012024-" + tomorrow.replace(".", "") + ".txt").toPath()),
			StandardCharsets.UTF_8);
		assertTrue(ids, ("," + ids + ",").contains("," + td + ","));

		client.call("getReportTdEpi", "dateFrom", "01.01.2024", "dateTo", tomorrow, "saveDir", dir.getPath());
		List<String> lines = Files.readAllLines(new File(dir, "td_epi_01.01.2024-" + tomorrow + ".csv").toPath());
		assertTrue(lines.get(0), lines.get(0).startsWith("№; Дата подачи; Тип декларации"));
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains(";ЭДТТ;") && l.contains(";06611/171224/0000777;admin;обрабатывается;")));

		// a period that ends today takes in today's requests
		client.call("getRqIdForReport", "dateFrom", "01.01.2024", "dateTo", day);
		ids = new String(Files.readAllBytes(new File(dir, "st_rqIds_01012024-" + day.replace(".", "") + ".txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(ids, ("," + ids + ",").contains("," + td + ","));
		client.call("getReportTdEpi", "dateFrom", "01.01.2024", "dateTo", day, "saveDir", dir.getPath());
		lines = Files.readAllLines(new File(dir, "td_epi_01.01.2024-" + day + ".csv").toPath());
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains(";06611/171224/0000777;admin;")));
	}

	/** The local copy of a request of the administrator, as the journal keeps it once synced. */
	private static long synced(long rqId, String type, String regNo, String appNo) throws Exception {
		Database.update("delete from requests where rq_id = ?", rqId);
		Database.update("insert into Instance (id, type) values (?, 8600)", 1990000 + rqId);
		Database.update("insert into requests (id, rq_id, user_id, rq_dateupdate, rq_dateof, rq_ed_type, rq_regno, rq_appno, rq_dateapp, rq_st_id)"
			+ " values (?, ?, 0, current_timestamp, current_timestamp, ?, ?, ?, current_timestamp, 1)", 1990000 + rqId, rqId, type, regNo, appNo);
		return rqId;
	}

	private static String key() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String departmental(String post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Client.URL + "/general.do?cmd=checkDepartmentalCustoms").openConnection();
		c.setRequestProperty("Cookie", Client.admin().cookie());
		c.setRequestProperty("PTO", post);
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
