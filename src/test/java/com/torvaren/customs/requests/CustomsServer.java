package com.torvaren.customs.requests;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.torvaren.customs.Client;

/**
 * Plays the other side of the customs server's stand-in (stubs.nces.NcesServer): a declarant's
 * signing client that sends a declaration, and customs recording what it decided.
 */
public class CustomsServer {

	public static final String URL = Client.URL + "/stubs/nces/ecd/v2";

	/** Sends a declaration as the user of that GUID; returns the id of the new request. */
	public static long send(String userGuid, String fileGuid, String xml, String remark) throws Exception {
		post("/request/" + fileGuid + "?pto_id=06611&remark=" + URLEncoder.encode(remark, "UTF-8"), userGuid, xml);
		JSONArray requests = (JSONArray) ((JSONObject) new JSONParser().parse(get(
			"/requests?date_update=2017-01-01T00:00:00", userGuid))).get("requests");
		for (Object rq : requests) {
			if (fileGuid.equals(((JSONObject) rq).get("file_guid"))) {
				return (Long) ((JSONObject) rq).get("id");
			}
		}
		throw new IllegalStateException(fileGuid + " not sent");
	}

	/** Customs records a decision: a notice of file type lnType (null: none) and values (name, value ...). */
	public static void decide(long rqId, Integer lnType, String notice, String... values) throws Exception {
		StringBuilder q = new StringBuilder("/notice/" + rqId + "?");
		if (lnType != null) {
			q.append("ln_type=").append(lnType);
		}
		for (int i = 0; i < values.length; i += 2) {
			q.append('&').append(values[i]).append('=').append(URLEncoder.encode(values[i + 1], "UTF-8"));
		}
		post(q.toString(), null, notice == null ? "" : notice);
	}

	static String get(String path, String userGuid) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
		c.setRequestProperty("UserId", userGuid);
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void post(String path, String userGuid, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/xml");
		if (userGuid != null) {
			c.setRequestProperty("UserId", userGuid);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() != 200) {
			throw new IllegalStateException(path + ": " + new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
