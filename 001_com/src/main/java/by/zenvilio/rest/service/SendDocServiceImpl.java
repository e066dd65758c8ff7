/*
 * Posts a declaration document to the REST service at Constants.NCES_REST_WS_URL and turns the
 * HTTP reply into an Answer. send builds the request URL from the SignInfo values and sends the
 * body as UTF-8. It then reads the status code: a 200 gives status code 0 and a fixed description,
 * and any other status is read as a JSON error. Any exception puts its text into the description,
 * and the connection is closed on every path.
 */
package by.zenvilio.rest.service;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Constants;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SendDocServiceImpl implements SendDocService {

	private static Logger LOGGER = Logger.getLogger(SendDocServiceImpl.class);

	public Answer send(SignInfo info) {

		Answer answer = new Answer();
		HttpURLConnection connection = null;
		try {

			StringBuilder url = (new StringBuilder(Constants.NCES_REST_WS_URL)).append("/request/").append(
					info.getFileGuid());
			String xml = info.getXml();
			boolean cms = false;
			// A body that does not start with "<" is treated as CMS text rather than XML. Its
			// newlines are stripped, and further down it is sent as text/plain with the extra
			// isCMS header.
			if (!xml.startsWith("<")) {
				cms = true;
				xml = xml.replace("\n", "");
			}
			boolean ptoExistence = info.getPtoCode() != null && !"".equals(info.getPtoCode());
			// tracks whether the query string has been started with "?"
			boolean hasQuery = ptoExistence;
			if (ptoExistence)
				url.append("?").append("pto_id=").append(info.getPtoCode());
			if (info.getDtGuid() != null && !"".equals(info.getDtGuid())) {
				url.append(hasQuery ? "&" : "?").append("dt_guid=").append(info.getDtGuid());
				hasQuery = true;
			}
			// remark is always the last parameter and needs "?" only when neither pto_id nor
			// dt_guid was added. For example, pto code 12 and no dt GUID give
			// /request/{fileGuid}?pto_id=12&remark=...
			if (!hasQuery)
				url.append("?").append("remark=");
			else
				url.append("&").append("remark=");
			url.append(URLEncoder.encode(info.getRemark(), "UTF-8"));

			LOGGER.info(new StringBuilder().append("dt_guid = ").append(info.getDtGuid()).append(", remark = ")
					.append(info.getRemark()).append(", url = ").append(url.toString()).toString());

			connection = (HttpURLConnection) (new URL(url.toString())).openConnection();
			connection.setRequestProperty("Content-Type", cms ? "text/plain" : "application/xml");
			connection.setRequestProperty("Authorization", "Bearer <API_TOKEN>");
			connection.setRequestProperty("UserId", info.getNcesGuid());
			connection.setRequestProperty("isBTS", "true");
			if (cms)
				connection.setRequestProperty("isCMS", "true");
			connection.setRequestMethod("POST");
			// 0x1d4c0 is 120000 milliseconds, so both connect and read time out after 120 seconds.
			connection.setConnectTimeout(0x1d4c0);
			connection.setReadTimeout(0x1d4c0);
			connection.setDoOutput(true);

			// The whole body is written and both writers are closed before the status is read.
			OutputStream os = connection.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
			osw.write(xml);
			osw.flush();
			osw.close();
			os.close();

			connection.connect();
			int httpStatus = connection.getResponseCode();

			if (httpStatus != 200) {
				JSONObject jsonAnswer;
				JSONParser parser = new JSONParser();
				System.out.print(httpStatus);
				String responseBody = Util.getResponseBody(connection, true);
				LOGGER.error((new StringBuilder()).append("Error send message to rest NCES. ").append(responseBody)
						.toString());
				// A non-200 reply must be a JSON object with errDescr and errId. If the body is
				// not JSON, a key is missing or errId is not an integer, the exception lands in
				// the catch block and only the description is set, to the exception text.
				jsonAnswer = (JSONObject) parser.parse(responseBody);
				answer.setDescription(jsonAnswer.get("errDescr").toString());
				answer.setStatusCode(Integer.parseInt(jsonAnswer.get("errId").toString()));
			} else {
				LOGGER.error((new StringBuilder()).append("Response status from NCES: ").append(httpStatus).toString());
				answer.setDescription("\u0414\u0435\u043A\u043B\u0430\u0440\u0430\u0446\u0438\u044F \u043F\u0435\u0440\u0435\u0434\u0430\u043D\u0430 \u0432 \u041E\u0410\u0418\u0421 \u0438 \u043E\u0436\u0438\u0434\u0430\u0435\u0442 \u043E\u0442\u043F\u0440\u0430\u0432\u043A\u0438 \u0432 \u0418\u0421\u0422\u041E");
				answer.setStatusCode(0);
			}
		} catch (Exception e) {
			answer.setDescription(e.toString());
			LOGGER.error("Error send message to rest NCES", e);
			return answer;

		} finally {
			// Runs on every path, including the early return from the catch block.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return answer;

	}

}
