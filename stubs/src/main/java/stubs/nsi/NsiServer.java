/*
 * Stand-in for the vendor's reference-data (NSI) update server, on loopback at the address the
 * setting customs.nsi.url names. GET ...?date=D answers the JSON array of update groups that
 * changed after D (yyyy-MM-dd HH:mm, yyyy-MM-dd or dd.MM.yyyy; all of them for a missing or
 * unreadable date), taken from the groups it holds in /stubs/nsi/updates.json (class path), each
 * of which carries the day it changed in "updated".
 */
package stubs.nsi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NsiServer extends HttpServlet {

	private JSONArray groups;

	public void init() {
		try (InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("updates.json"), "UTF-8")) {
			groups = (JSONArray) new JSONParser().parse(in);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read updates.json", e);
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Date after = date(req.getParameter("date"));
		JSONArray answer = new JSONArray();
		for (Object o : groups) {
			JSONObject group = (JSONObject) o;
			if (after == null || date((String) group.get("updated")).after(after)) {
				JSONObject copy = new JSONObject(group);
				copy.remove("updated");
				answer.add(copy);
			}
		}
		res.setContentType("application/json");
		res.setCharacterEncoding("UTF-8");
		OutputStreamWriter out = new OutputStreamWriter(res.getOutputStream(), "UTF-8");
		out.write(answer.toJSONString());
		out.flush();
	}

	private static Date date(String text) {
		for (String pattern : new String[] {"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy"}) {
			try {
				return text == null ? null : new SimpleDateFormat(pattern).parse(text);
			} catch (ParseException e) {
			}
		}
		return null;
	}
}
