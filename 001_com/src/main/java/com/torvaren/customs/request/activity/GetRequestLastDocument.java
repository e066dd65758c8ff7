/*
 * Loads the newest linked document of a request into the HTTP session under "rq_doc". process
 * clears the old entry, finds the request by id, and for status 0 or 1 stores a blank
 * DefaultDocument. For any other status it asks NcesService for the last link and fetches that
 * link's file from the NCES REST endpoint, sending the owner's ncesGuid as UserId. It then decodes
 * the text if it looks like Base64, strips whitespace between tags, and builds a typed document
 * with the creator chosen by link type. The field fac is assigned at the start of process, and
 * getRequest depends on it.
 */
package com.torvaren.customs.request.activity;

import by.zenvilio.rest.service.NcesService;

import com.torvaren.configurator.DynamicInstance;
import com.torvaren.customs.request.DocumentCreatorFactory;
import com.torvaren.customs.request.RequestStatuses;
import com.torvaren.customs.request.documents.AbstractDocument;
import com.torvaren.customs.request.documents.DefaultDocument;
import com.torvaren.customs.request.documents.creators.AbstractDocumentCreator;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Constants;
import com.torvaren.ujs.engine.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.json.simple.JSONObject;

public class GetRequestLastDocument implements Activity {
	
	private static final Logger log = Logger.getLogger(GetRequestLastDocument.class);
	
	/**
	 * Assigned from the context on each process call; getRequest reads it, so getRequest and
	 * getEcdRequestOwnerGuidByRequestId work only after process has set it.
	 */
	private TypeFactory fac;
	
	/**
	 * Matches whole groups of four Base64 characters, with the last group allowed to end in one or
	 * two '=' pads; an empty string would also match, which isBase64 rules out first.
	 */
	private static final Pattern BASE64_PATTERN = Pattern
			.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$");
	
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		// Cleared first, so a call that ends without a document (no last link, or a file that
		// cannot be loaded) leaves no document from an earlier call in the session.
		ctx.removeSessionObject("rq_doc");
		
		// Must run before getRequest, which reads fac.
		fac = ctx.getTypeFactory();
		
		// Long.parseLong throws NumberFormatException when requestId is missing or not a number.
		Long requestId = Long.parseLong((String) param.get("requestId"));
		
		Long maxId = 0L;
		
		// getRequest returns null unless exactly one request matches the id.
		Instance rq = getRequest(requestId);
		
		Long statusId = (Long) Util.get(rq, "statusId");
		
		// Statuses 0 and 1 get a blank document carrying only the id, the date and the file name
		// for type 0, with no remote call; equals also lets a null statusId fall through to the
		// else branch.
		if(new Long(0L).equals(statusId) || new Long(1L).equals(statusId)){
			DefaultDocument doc = new DefaultDocument();
			doc.setRqId(requestId);
			doc.setLnName(getFileName(ctx, 0L));
			doc.setRqDateOf((Date) Util.get(rq, "dateOf"));
			ctx.putSessionObject("rq_doc", doc);
		} else {
			
			String ncesGuid = getEcdRequestOwnerGuidByRequestId(requestId, ctx);
			// Another user's request is not found for the caller, unless the journal shows the caller all requests.
			if (!Util.isRequestVisible(ctx, request, Util.get(rq, "userId"))) {
				ncesGuid = null;
			}
			
			JSONObject lastLink = NcesService.getLastLink(requestId, ncesGuid);
					
			// With no last link nothing is stored, so "rq_doc" stays absent.
			if(lastLink != null) {

				Long lnType = (Long) lastLink.get("ln_type");
				
				maxId = (Long) lastLink.get("ln_id");

				// The creator is picked by link type and later parses the XML into the matching
				// document class.
				AbstractDocumentCreator creator = DocumentCreatorFactory
						.getCreator(lnType);

				Long maxLnId = (Long) lastLink.get("ln_id");
				
				// loadByRest resolves the owner's guid on its own before downloading the file of
				// this link.
				String xml = loadByRest(requestId, maxLnId, ctx);

				// Text that passes isBase64 is decoded to an XML string; if decoding throws, the
				// stack trace is printed and the raw text is kept.
				if(isBase64(xml)){
					String xml64 = xml;
					try {
						xml =  Base64XmlDecoder
							.decodeBase64ToXmlString(xml64);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A null here comes from loadEcdFile after a non-200 status or an exception; the
				// method returns with "rq_doc" still cleared.
				if (xml == null) {
					return;
				}
				// Removes whitespace after each '>' that precedes a '<', so "<a>\n  <b>" becomes
				// "<a><b>" before the creator parses it.
				xml = xml.replaceAll("(?:>)(\\s*)<","><");
				AbstractDocument doc = creator.create(xml);

				doc.setRqId(requestId);
				doc.setLnId(maxId);

				// Type 23 keeps whatever name the creator set; other types take the name from the
				// session's RequestStatuses.
				if (lnType.longValue() != 23) {
					doc.setLnName(getFileName(ctx, lnType));
				}
				doc.setLnType(lnType);
				
				// For type 14 the request's dateOf and fileGuid are also put into the context as
				// DateReleased and Reason.
				if(lnType.longValue() == 14){
					ctx.putObject("DateReleased", Util.get(rq, "dateOf"));
					ctx.putObject("Reason", Util.get(rq, "fileGuid"));
				}
				
				ctx.putSessionObject("rq_doc", doc);
			}
		}
	}

	private String loadByRest(Long requestId, Long linkId, Context ctx) {
		
		String ncesGuid = getEcdRequestOwnerGuidByRequestId(requestId, ctx);
		
		return loadEcdFile(ncesGuid, linkId);
		
	}
	
	/**
	 * GETs NCES_REST_WS_URL + "/file/" + linkId, with 120-second connect and read timeouts; it
	 * returns the body on HTTP 200, and on any other status it logs the status and error body and
	 * returns null, while an exception is printed and also yields null.
	 */
	private String loadEcdFile(String userId, Long linkId) {

		HttpURLConnection connection = null;

		try {
			StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL)
					.append("/file/").append(linkId);

			connection = (HttpURLConnection) new URL(url.toString())
					.openConnection();

			connection.setRequestProperty("Content-Type", "application/xml");

			connection.setRequestProperty("Authorization",
					"Bearer YOUR_API_TOKEN");

			connection.setRequestProperty("UserId", userId);

			connection.setRequestProperty("isBTS", "true");

			connection.setRequestMethod("GET");

			connection.setConnectTimeout(120000);

			connection.setReadTimeout(120000);

			connection.connect();

			int httpStatus = connection.getResponseCode();
			String response = null;

			if (httpStatus == HttpURLConnection.HTTP_OK) {
				response = Util.getResponseBody(connection, false);
			} else {
				System.out.print(httpStatus);

				log.error(new StringBuilder("Response status from NCES: ")
						.append(httpStatus).toString());
				response = Util.getResponseBody(connection, true);

				log.error(new StringBuilder("Error get file from NCES. ")
						.append(response).toString());
				return null;
			}
			return response;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Finds the request, then the User whose unique id equals the request's userId, and returns
	 * that user's ncesGuid; it takes the first match, and an empty result makes next() throw
	 * NoSuchElementException.
	 */
	private String getEcdRequestOwnerGuidByRequestId(Long requestId, Context ctx){
		Instance ecdRequest = 
				getRequest(requestId);
		Long ecdRequestOwnerId = (Long) Util.get(ecdRequest, "userId");
		
		PredictableType userType = (PredictableType) ctx.getTypeFactory()
				.getType("User");
		DynamicInstance userInstanceForSearch = (DynamicInstance) userType
				.newInstance();
		userInstanceForSearch.set(ecdRequestOwnerId);
		Instance ecdRequestOwner = userType.filterByExample(
				"UniqueId", userInstanceForSearch).getInstances().iterator()
				.next();
		
		return (String) Util.get(ecdRequestOwner, "ncesGuid");
	}

	/**
	 * Looks the request up by rqId through the "Unique" example filter and returns null for zero
	 * or several matches.
	 */
	private Instance getRequest(Long rqId) {
		PredictableType type = (PredictableType) fac.getType("Request");

		Instance ex = type.newInstance();

		Util.set(ex, rqId, "rqId");

		Collection<Instance> col = type.filterByExample("Unique", ex)
				.getInstances();
		if (col.size() == 1) {
			return col.iterator().next();
		} else {
			return null;
		}
	}
	
	/**
	 * Reads RequestStatuses from the session attribute "requestStatuses" and maps a link type to
	 * its file name; process passes 0 for the blank document.
	 */
	private String getFileName(Context ctx, Long typeId) {
		RequestStatuses requestStatuses = (RequestStatuses) ctx.getSession()
				.getAttribute("requestStatuses");
		return requestStatuses.getFileName(typeId);
	}
	
	/**
	 * Rejects null, blank text and lengths not divisible by four before running the regex; for
	 * example "abcd" passes, "abc" fails on length, and any XML fails because '<' is outside the
	 * alphabet.
	 */
	public static boolean isBase64(String str) {
        if (str == null || str.trim().length() == 0) {
            return false;
        }
        if (str.length() % 4 != 0) {
            return false;
        }
        return BASE64_PATTERN.matcher(str).matches();
    }
	
}
