/*
 * Stand-in for the customs electronic-services REST server (NCES), on loopback at the address the
 * setting customs.nces.url names, and for its SOAP "SoftBox" service at customs.nces.ws.url. Each
 * call of the server is a method registered in init under its HTTP method and the first segment
 * of its path ("POST authorize", "GET file" for /file/{id} ...) and answers from the data this
 * stand-in holds. An error is answered as the server does: a status other than 200 and a JSON body
 * with errId and errMsg (errDescr for sending and revoking).
 * <p>
 * The data: the requests that declarants sent (POST /request/{fileGuid}, each with its owner, the
 * user GUID of the header UserId) and the documents (links) of each request: the declaration as
 * sent (file type 0), a revocation (18) and what customs answered. What customs does is told to
 * the stand-in as customs would record it: POST /notice/{rqId}?ln_type=&status_id=&reg_no=...
 * with the notice as body adds the notice to the request and sets the request's values that are
 * given. Every change of a request moves its date_update to now. The data live as long as the
 * program runs.
 */
package stubs.nces;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class NcesServer extends HttpServlet {

	/** A call of the server. */
	protected interface Call {
		void answer(HttpServletRequest req, HttpServletResponse res) throws IOException;
	}

	/** A request of a declarant and its values, named as the server names them. */
	private static class Rq {
		long id;
		String owner;
		Date dateUpdate;
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		List<Ln> links = new ArrayList<Ln>();
	}

	/** A document (link) of a request. */
	private static class Ln {
		long id;
		long type;
		Date date;
		String data;
	}

	/** Values of a request that customs records (POST /notice), and whether they are dates. */
	private static final String[][] CUSTOMS_VALUES = { { "status_id", "" }, { "ed_type", "" }, { "g05", "" },
			{ "reg_no", "" }, { "date_reg", "date" }, { "app_no", "" }, { "date_app", "date" }, { "lnp", "" },
			{ "doc_guid", "" } };

	/** The server's classifier: request statuses (type 0) and file types (type 2). */
	private static final Object[][] STATUSES = { { 0L, 0L, "Отказ" }, { 0L, 1L, "Обрабатывается" },
			{ 0L, 2L, "Отказ в принятии" }, { 0L, 3L, "Принято в НАСЭД" }, { 0L, 4L, "Отказ в регистрации" },
			{ 0L, 5L, "Зарегистрировано" }, { 0L, 6L, "Требование" }, { 0L, 7L, "Отказ" }, { 0L, 8L, "Разрешение" },
			{ 0L, 9L, "Ошибка обработки" }, { 0L, 11L, "Отказ в регистрации" }, { 0L, 17L, "Прервано" },
			{ 0L, 18L, "Запрос отзыва" }, { 0L, 19L, "Отозвано" }, { 0L, 20L, "Аннулировано" },
			{ 0L, 21L, "Отказ в отзыве" }, { 0L, 73L, "Поступило в ПТО" }, { 0L, 74L, "Разрешение в ПТО" },
			{ 0L, 75L, "Отказ в ПТО" }, { 0L, 79L, "Регистрация в ПТО" },
			{ 2L, 0L, "Декларация" }, { 2L, 2L, "Решение об отказе в принятии" }, { 2L, 3L, "Уведомление о принятии" },
			{ 2L, 5L, "Уведомление о регистрации" }, { 2L, 6L, "Уведомление о требовании" },
			{ 2L, 7L, "Решение об отказе" }, { 2L, 8L, "Решение о выпуске" }, { 2L, 9L, "Ошибка обработки" },
			{ 2L, 10L, "Недостающие документы" }, { 2L, 11L, "Уведомление об отсутствии" },
			{ 2L, 15L, "Уведомление о возврате" }, { 2L, 17L, "Уведомление о прекращении СВТ" },
			{ 2L, 18L, "Запрос на отзыв" }, { 2L, 20L, "Уведомление об аннулировании" },
			{ 2L, 23L, "Промежуточное решение" }, { 2L, 27L, "Результаты рассмотрения" }, { 2L, 28L, "Требование" },
			{ 2L, 29L, "Сведения об уплате платежей" }, { 2L, 30L, "Выпуск" },
			{ 2L, 50L, "Извещение о коррекции документов" }, { 2L, 51L, "Извещение об ошибке в документах" },
			{ 2L, 73L, "Уведомление о поступлении декларации" },
			{ 2L, 74L, "Уведомление, содержащее перечень ошибок" },
			{ 2L, 78L, "Уведомление о получении изменений к декларации" },
			{ 2L, 79L, "Уведомление о регистрации" }, { 2L, 80L, "Извещение о выдаче разрешения/отказа в разрешении" } };

	/** The requests by id, and the sequence of ids of requests and links; shared by every instance. */
	private static final Map<Long, Rq> REQUESTS = new LinkedHashMap<Long, Rq>();
	private static long sequence = 0;

	private final Map<String, Call> calls = new HashMap<String, Call>();

	public void init() {
		calls.put("POST authorize", this::authorize);
		calls.put("GET cls_status_ext", this::statuses);
		calls.put("GET rqUpdMax", this::lastUpdated);
		calls.put("GET requests", this::requests);
		calls.put("GET request", this::request);
		calls.put("GET files", this::files);
		calls.put("GET file", this::file);
		calls.put("POST request", this::send);
		calls.put("POST revoke", this::revoke);
		calls.put("POST notice", this::notice);
		// the SoftBox service
		calls.put("GET getMaxLnId", this::maxLnId);
		calls.put("GET getFlData", this::flData);
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String[] path = (req.getPathInfo() == null ? "" : req.getPathInfo()).split("/");
		Call call = calls.get(req.getMethod() + " " + (path.length > 1 ? path[1] : ""));
		if (call == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		synchronized (REQUESTS) {
			call.answer(req, res);
		}
	}

	/**
	 * POST /authorize {login, pass, servCode, version}. This server holds no contract, so every
	 * user is refused with errId 5, "no contract".
	 */
	private void authorize(HttpServletRequest req, HttpServletResponse res) throws IOException {
		answer(res, HttpServletResponse.SC_FORBIDDEN, error(5, "Нет авторизации (контракт)"));
	}

	/** GET /cls_status_ext: {"clsStatusList": [{st_TYPE, st_ID, st_NAME}]}. */
	private void statuses(HttpServletRequest req, HttpServletResponse res) throws IOException {
		JSONArray list = new JSONArray();
		for (Object[] status : STATUSES) {
			JSONObject json = new JSONObject();
			json.put("st_TYPE", status[0]);
			json.put("st_ID", status[1]);
			json.put("st_NAME", status[2]);
			list.add(json);
		}
		JSONObject json = new JSONObject();
		json.put("clsStatusList", list);
		answer(res, HttpServletResponse.SC_OK, json);
	}

	/** GET /rqUpdMax: {"RQ_DATEUPDATE": the latest change of the user's requests}. */
	private void lastUpdated(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String owner = owner(req, res);
		if (owner == null) {
			return;
		}
		Date max = null;
		for (Rq rq : REQUESTS.values()) {
			if (rq.owner.equals(owner) && (max == null || rq.dateUpdate.after(max))) {
				max = rq.dateUpdate;
			}
		}
		if (max == null) {
			answer(res, HttpServletResponse.SC_NOT_FOUND, error(3, "У пользователя нет заявок"));
			return;
		}
		JSONObject json = new JSONObject();
		json.put("RQ_DATEUPDATE", format(max));
		answer(res, HttpServletResponse.SC_OK, json);
	}

	/**
	 * GET /requests?date_update=yyyy-MM-ddTHH:mm:ss[.ffffff]: {"requests": [...]}, the user's
	 * requests changed at that second or later, the earliest change first.
	 */
	private void requests(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String owner = owner(req, res);
		if (owner == null) {
			return;
		}
		Date since;
		try {
			since = parse(req.getParameter("date_update"));
		} catch (Exception e) {
			answer(res, HttpServletResponse.SC_BAD_REQUEST, error(2, "Неверная дата: " + req.getParameter("date_update")));
			return;
		}
		List<Rq> changed = new ArrayList<Rq>();
		for (Rq rq : REQUESTS.values()) {
			if (rq.owner.equals(owner) && rq.dateUpdate.getTime() / 1000 >= since.getTime() / 1000) {
				changed.add(rq);
			}
		}
		changed.sort((a, b) -> a.dateUpdate.compareTo(b.dateUpdate));
		JSONArray list = new JSONArray();
		for (Rq rq : changed) {
			list.add(json(rq));
		}
		JSONObject json = new JSONObject();
		json.put("requests", list);
		answer(res, HttpServletResponse.SC_OK, json);
	}

	/** GET /request/{rqId}: {"requests": {...}}, one request of the user. */
	private void request(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Rq rq = ownRequest(req, res);
		if (rq == null) {
			return;
		}
		JSONObject json = new JSONObject();
		json.put("requests", json(rq));
		answer(res, HttpServletResponse.SC_OK, json);
	}

	/** GET /files/{rqId}: {"files": [{ln_id, ln_type, ln_date}]}, the documents of a request. */
	private void files(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Rq rq = ownRequest(req, res);
		if (rq == null) {
			return;
		}
		JSONArray list = new JSONArray();
		for (Ln ln : rq.links) {
			JSONObject json = new JSONObject();
			json.put("ln_id", ln.id);
			json.put("ln_type", ln.type);
			json.put("ln_date", format(ln.date));
			list.add(json);
		}
		JSONObject json = new JSONObject();
		json.put("files", list);
		answer(res, HttpServletResponse.SC_OK, json);
	}

	/** GET /file/{lnId}: the document as it was sent or recorded. */
	private void file(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String owner = owner(req, res);
		if (owner == null) {
			return;
		}
		Ln ln = link(id(req));
		if (ln == null || !owner.equals(requestOf(ln).owner)) {
			answer(res, HttpServletResponse.SC_NOT_FOUND, error(4, "Файл не найден"));
			return;
		}
		res.setStatus(HttpServletResponse.SC_OK);
		res.setContentType("application/xml");
		res.setCharacterEncoding("UTF-8");
		OutputStreamWriter out = new OutputStreamWriter(res.getOutputStream(), "UTF-8");
		out.write(ln.data);
		out.flush();
	}

	/**
	 * POST /request/{fileGuid}?pto_id=&dt_guid=&remark=, body the signed declaration (XML, or CMS
	 * text with header isCMS): a new request of the user, being processed (status 1), with the
	 * declaration as its first document. A file GUID is sent once.
	 */
	private void send(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String owner = owner(req, res);
		if (owner == null) {
			return;
		}
		String fileGuid = req.getPathInfo().split("/").length > 2 ? req.getPathInfo().split("/")[2] : "";
		String body = body(req);
		if (fileGuid.length() == 0 || body.length() == 0) {
			answer(res, HttpServletResponse.SC_BAD_REQUEST, refusal(6, "Нет идентификатора файла или документа"));
			return;
		}
		for (Rq rq : REQUESTS.values()) {
			if (fileGuid.equals(rq.values.get("file_guid"))) {
				answer(res, HttpServletResponse.SC_CONFLICT, refusal(7, "Документ " + fileGuid + " уже передан"));
				return;
			}
		}
		Rq rq = new Rq();
		rq.id = ++sequence;
		rq.owner = owner;
		rq.values.put("file_guid", fileGuid);
		rq.values.put("pto_code", req.getParameter("pto_id"));
		rq.values.put("dt_guid", req.getParameter("dt_guid"));
		rq.values.put("remark", req.getParameter("remark"));
		rq.values.put("status_id", 1L);
		rq.values.put("date_of", format(new Date()));
		addLink(rq, 0, body);
		REQUESTS.put(rq.id, rq);
		answer(res, HttpServletResponse.SC_OK, new JSONObject());
	}

	/**
	 * POST /revoke/{rqId}, body the signed revocation: asks to revoke the user's request (status
	 * 18), unless it is revoked or annulled already.
	 */
	private void revoke(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String owner = req.getHeader("UserId");
		Rq rq = REQUESTS.get(id(req));
		if (rq == null || !rq.owner.equals(owner)) {
			answer(res, HttpServletResponse.SC_NOT_FOUND, refusal(1, "Заявка не найдена"));
			return;
		}
		Object status = rq.values.get("status_id");
		if (Long.valueOf(18).equals(status) || Long.valueOf(19).equals(status) || Long.valueOf(20).equals(status)) {
			answer(res, HttpServletResponse.SC_CONFLICT, refusal(2, "Заявка уже отозвана или аннулирована"));
			return;
		}
		rq.values.put("status_id", 18L);
		addLink(rq, 18, body(req));
		answer(res, HttpServletResponse.SC_OK, new JSONObject());
	}

	/**
	 * POST /notice/{rqId}?ln_type=&status_id=&ed_type=&g05=&reg_no=&date_reg=&app_no=&date_app=&lnp=&doc_guid=
	 * (dates yyyy-MM-ddTHH:mm:ss), body the notice: what customs decided on a request. The notice
	 * becomes a document of the request of file type ln_type; the values given are set.
	 */
	private void notice(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Rq rq = REQUESTS.get(id(req));
		if (rq == null) {
			answer(res, HttpServletResponse.SC_NOT_FOUND, error(1, "Заявка не найдена"));
			return;
		}
		try {
			for (String[] value : CUSTOMS_VALUES) {
				String text = req.getParameter(value[0]);
				if (text != null) {
					rq.values.put(value[0], value[0].equals("status_id") ? (Object) Long.valueOf(text)
							: value[1].length() > 0 ? format(parse(text)) : text);
				}
			}
		} catch (Exception e) {
			answer(res, HttpServletResponse.SC_BAD_REQUEST, error(2, "Неверное значение: " + e.getMessage()));
			return;
		}
		String type = req.getParameter("ln_type");
		if (type != null) {
			addLink(rq, Long.parseLong(type), body(req));
		} else {
			rq.dateUpdate = new Date();
		}
		answer(res, HttpServletResponse.SC_OK, new JSONObject());
	}

	/**
	 * SoftBox getMaxLnId?rqId=&msgType=: the newest document of a request; with request 0, the
	 * declaration (file type 0) of the request whose registration number msgType names. Nothing
	 * found is no error: LN_ID stays out.
	 */
	private void maxLnId(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Ln found = null;
		long rqId = Long.parseLong(req.getParameter("rqId"));
		for (Rq rq : REQUESTS.values()) {
			boolean byNumber = rqId == 0 && req.getParameter("msgType").equals(rq.values.get("reg_no"));
			if (rq.id == rqId || byNumber) {
				for (Ln ln : rq.links) {
					if ((!byNumber || ln.type == 0) && (found == null || ln.id > found.id)) {
						found = ln;
					}
				}
			}
		}
		JSONObject json = new JSONObject();
		json.put("errId", 0L);
		if (found != null) {
			json.put("LN_ID", found.id);
			json.put("LN_TYPE", found.type);
		}
		answer(res, HttpServletResponse.SC_OK, json);
	}

	/** SoftBox getFlData?lnId=: the document. */
	private void flData(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Ln ln = link(Long.parseLong(req.getParameter("lnId")));
		JSONObject json = new JSONObject();
		json.put("errId", ln == null ? 4L : 0L);
		if (ln == null) {
			json.put("errDescr", "Файл не найден");
		} else {
			json.put("FL_DATA", ln.data);
		}
		answer(res, HttpServletResponse.SC_OK, json);
	}

	private static void addLink(Rq rq, long type, String data) {
		Ln ln = new Ln();
		ln.id = ++sequence;
		ln.type = type;
		ln.date = new Date();
		ln.data = data;
		rq.links.add(ln);
		rq.dateUpdate = ln.date;
	}

	private static Ln link(long id) {
		for (Rq rq : REQUESTS.values()) {
			for (Ln ln : rq.links) {
				if (ln.id == id) {
					return ln;
				}
			}
		}
		return null;
	}

	private static Rq requestOf(Ln link) {
		for (Rq rq : REQUESTS.values()) {
			if (rq.links.contains(link)) {
				return rq;
			}
		}
		return null;
	}

	private static JSONObject json(Rq rq) {
		JSONObject json = new JSONObject();
		json.put("id", rq.id);
		json.put("date_update", format(rq.dateUpdate));
		for (Map.Entry<String, Object> value : rq.values.entrySet()) {
			if (value.getValue() != null) {
				json.put(value.getKey(), value.getValue());
			}
		}
		return json;
	}

	/** The user of the header UserId; answers an error and gives null without one. */
	private static String owner(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String owner = req.getHeader("UserId");
		if (owner == null || owner.length() == 0) {
			answer(res, HttpServletResponse.SC_UNAUTHORIZED, error(1, "Пользователь не указан"));
		}
		return owner == null || owner.length() == 0 ? null : owner;
	}

	/** The request of the path that belongs to the user; answers an error and gives null else. */
	private static Rq ownRequest(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String owner = owner(req, res);
		if (owner == null) {
			return null;
		}
		Rq rq = REQUESTS.get(id(req));
		if (rq == null || !rq.owner.equals(owner)) {
			answer(res, HttpServletResponse.SC_NOT_FOUND, error(1, "Заявка не найдена"));
			return null;
		}
		return rq;
	}

	/** The number of the path (/call/{id}), -1 if it is none. */
	private static long id(HttpServletRequest req) {
		String[] path = req.getPathInfo().split("/");
		try {
			return Long.parseLong(path[2]);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static String body(HttpServletRequest req) throws IOException {
		return new String(req.getInputStream().readAllBytes(), "UTF-8");
	}

	private static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}

	/** A date yyyy-MM-ddTHH:mm:ss; a fraction of a second after it is left out. */
	private static Date parse(String text) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(text.length() > 19 ? text.substring(0, 19) : text);
	}

	protected static JSONObject error(long errId, String errMsg) {
		JSONObject json = new JSONObject();
		json.put("errId", errId);
		json.put("errMsg", errMsg);
		return json;
	}

	/** The error of a sent or revoked document, as the server words it. */
	protected static JSONObject refusal(long errId, String errDescr) {
		JSONObject json = new JSONObject();
		json.put("errId", errId);
		json.put("errDescr", errDescr);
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
