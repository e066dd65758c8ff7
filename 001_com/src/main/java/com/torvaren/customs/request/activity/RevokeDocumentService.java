/*
 * Sends a document revocation for a request to the NCES REST service and writes a JSON-style
 * result back to the caller. process reads revokeXml and requestId and resolves the request
 * owner's ncesGuid. The guid is null when the request is not found uniquely or is not visible to
 * the caller. revoke then POSTs the body to /revoke/{requestId}. It writes back the service's own
 * error body, a success object with errId 0, or errId -100 with the exception text.
 */
package com.torvaren.customs.request.activity;

import com.torvaren.configurator.DynamicInstance;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Constants;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.type.PredictableType;
import org.json.simple.JSONValue;

public class RevokeDocumentService implements Activity {

	private static Logger LOGGER = Logger
			.getLogger(RevokeDocumentService.class);

	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		String xml = param.getParameterValue("revokeXml");
		// parseLong throws NumberFormatException for a missing or non-numeric id, before any
		// remote call.
		Long requestId = Long.parseLong(param.getParameterValue("requestId"));
		String ncesGuid = getRequestOwnerNcesGuid(requestId, ctx, request);

		revoke(xml, ncesGuid, requestId, response);
	}

	private String getRequestOwnerNcesGuid(Long requestId, Context ctx, HttpServletRequest request) {
		PredictableType requestType = (PredictableType) ctx.getTypeFactory()
				.getType("Request");
		Instance example = requestType.newInstance();
		Util.set(example, requestId, "rqId");
		Collection<Instance> col = requestType.filterByExample("Unique", example)
				.getInstances();
		// Zero or several matching requests give a null guid.
		if (col.size() != 1) {
			return null;
		}
		Long ownerId = (Long) Util.get(col.iterator().next(), "userId");
		// Another user's request is not found for the caller, unless the journal shows the caller all requests.
		if (!Util.isRequestVisible(ctx, request, ownerId)) {
			return null;
		}

		PredictableType userType = (PredictableType) ctx.getTypeFactory()
				.getType("User");
		DynamicInstance userExample = (DynamicInstance) userType.newInstance();
		// The User is matched by its unique id set to the owner id, and the first match's ncesGuid
		// is returned.
		userExample.set(ownerId);
		Instance owner = userType.filterByExample("UniqueId",
				userExample).getInstances().iterator().next();
		return (String) Util.get(owner, "ncesGuid");
	}

	public void revoke(String xml, String ncesGuid, Long requestId,
			HttpServletResponse response) throws Exception {
		// Declares windows-1251, matching the getBytes encoding used for every reply written
		// below.
		response.setCharacterEncoding("windows-1251");
		HttpURLConnection connection = null;
		// Result template for String.format; for example, (0, "") gives {"errId":0,"errDescr":""}.
		String json = "{\"errId\":%s,\"errDescr\":\"%s\"}";
		boolean cms = false;
		// A body not starting with '<' is treated as CMS text: newlines are stripped and it is
		// sent as text/plain with an isCMS header; otherwise it goes as application/xml.
		if(!xml.startsWith("<")){
			cms = true;
			xml = xml.replace("\n", "");
		}
		try {
			StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL)
			.append("/revoke/").append(requestId);

			connection = (HttpURLConnection) new URL(url.toString())
					.openConnection();

			connection.setRequestProperty("Content-Type", cms?"text/plain":"application/xml");

			connection.setRequestProperty("Authorization",
					"Bearer YOUR_API_TOKEN");

			connection.setRequestProperty("UserId", ncesGuid);

			connection.setRequestProperty("isBTS", "true");
			
			if(cms){
				connection.setRequestProperty("isCMS", "true");
			}

			connection.setRequestMethod("POST");

			connection.setConnectTimeout(120000);

			connection.setReadTimeout(120000);
			
			// Must be set before getOutputStream so the body can be written with the POST.
			connection.setDoOutput(true);
			
			OutputStream os = connection.getOutputStream();
			
			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
			
			// The request body is encoded as UTF-8, while the reply to the caller is in
			// windows-1251.
			osw.write(xml);
			
			osw.flush();
			osw.close();
			os.close();


			// getOutputStream has already opened the connection, and URLConnection ignores connect
			// on an open connection.
			connection.connect();

			int httpStatus = connection.getResponseCode();
			// On a non-200 status the status and body are logged and the service's error body is
			// passed through to the caller unchanged.
			if (httpStatus != HttpURLConnection.HTTP_OK) {
				

				LOGGER.error(new StringBuilder(
						"Response status from NCES: ").append(httpStatus)
						.toString());
				String responseBody = Util.getResponseBody(connection, true); 
				LOGGER.error(new StringBuilder(
						"Error revoke document by rest NCES. ")
				.append(responseBody)
						.toString());
				response.getOutputStream().write(responseBody.getBytes("windows-1251"));
				
			} else {
				response.getOutputStream().write(String.format(json, 0, "").getBytes("windows-1251"));
				System.out.print(httpStatus);
			}

		} catch (Exception e) {
			LOGGER.error("Error revoke document by rest NCES", e);
			// Any exception, including connection errors, is reported as errId -100 with the
			// exception text escaped for JSON.
			response.getOutputStream().write(String.format(json, -100, JSONValue.escape(e.toString())).getBytes("windows-1251"));
		} finally {
			// disconnect runs whether the call succeeded or failed, once a connection was opened.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
