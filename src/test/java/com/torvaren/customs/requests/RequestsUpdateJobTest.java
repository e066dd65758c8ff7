package com.torvaren.customs.requests;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.torvaren.customs.Database;

/**
 * The background job that syncs the requests of every user who has a GUID of the
 * customs server, every three minutes from the start (started while the client's number is
 * unset or that of the client the job is for).
 */
public class RequestsUpdateJobTest {

	@Test(timeout = 240000)
	public void backgroundJobSyncsTheRequestsOfTheUsers() throws Exception {
		String guid = UUID.randomUUID().toString();
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Database.update("update users set ncesGuid = ?, maxRqUpdate = ? where nick = 'user'", guid, now + ".000000");
		long rq = CustomsServer.send(guid, UUID.randomUUID().toString().replace("-", ""), "<DT/>", "synced by the job");

		List<Object[]> rows;
		while ((rows = Database.rows("select r.rq_remark, u.nick from requests r join users u on r.user_id = u.id"
				+ " where r.rq_id = ?", rq)).isEmpty()) {
			Thread.sleep(2000);
		}
		assertEquals("synced by the job", rows.get(0)[0]);
		assertEquals("user", rows.get(0)[1]);
	}
}
