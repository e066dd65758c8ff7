/*
 * Stand-in for the customs electronic-services REST server (NCES), on loopback at the address the
 * setting customs.nces.url names. Each call of the server is a method registered in init under
 * its HTTP method and the first segment of its path ("POST authorize", later "GET file" for
 * /file/{id} ...) and answers from the data this stand-in holds. An error is answered as the
 * server does: a status other than 200 and a JSON body with errId and errMsg.
 */
package stubs.nces;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

public class NcesServer extends HttpServlet {

	/** A call of the server. */
	protected interface Call {
		void answer(HttpServletRequest req, HttpServletResponse res) throws IOException;
	}

	private final Map<String, Call> calls = new HashMap<String, Call>();

	public void init() {
		calls.put("POST authorize", this::authorize);
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String[] path = (req.getPathInfo() == null ? "" : req.getPathInfo()).split("/");
		Call call = calls.get(req.getMethod() + " " + (path.length > 1 ? path[1] : ""));
		if (call == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		call.answer(req, res);
	}

	/**
	 * POST /authorize {login, pass, servCode, version}. This server holds no contract, so every
	 * user is refused with errId 5, "no contract".
	 */
	private void authorize(HttpServletRequest req, HttpServletResponse res) throws IOException {
		answer(res, HttpServletResponse.SC_FORBIDDEN, error(5, "Нет авторизации (контракт)"));
	}

	protected static JSONObject error(long errId, String errMsg) {
		JSONObject json = new JSONObject();
		json.put("errId", errId);
		json.put("errMsg", errMsg);
		return json;
	}

	protected static void answer(HttpServletResponse res, int status, JSONObject json) throws IOException {
		res.setStatus(status);
		res.setContentType("application/json");
		res.setCharacterEncoding("UTF-8");
		OutputStreamWriter out = new OutputStreamWriter(res.getOutputStream(), "UTF-8");
		out.write(json.toJSONString());
		out.flush();
	}
}
