/*
 * Fills the seal and transit fields of the declaration in the session form from a permission
 * notice fetched over HTTP. process takes the declaration's uniqueKey and finds the single Request
 * whose fileGuid matches it. It resolves that request owner's ncesGuid, lists the request's files
 * from the REST service at NCES_REST_WS_URL, and downloads the first type-8 link that returns a
 * body. That XML is compacted and parsed by PermissionNoticeDocumentCreator, and its values are
 * copied onto the declaration. loadEcdFile returns null for any non-200 status or exception, and
 * loadEcdLinks returns null on exceptions, so a missing link or file leaves the declaration
 * unchanged.
 */
package com.torvaren.customs.activity.td;

import com.torvaren.configurator.DynamicInstance;
import com.torvaren.customs.request.documents.PermissionNoticeDocument;
import com.torvaren.customs.request.documents.creators.PermissionNoticeDocumentCreator;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Constants;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FillSealInfoFromRequest implements Activity {

	private static Logger LOGGER = Logger.getLogger(FillSealInfoFromRequest.class);

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response, Parameters param) 
		throws Exception {
		
		// The declaration being edited comes from the session "_form", and its uniqueKey is used
		// as the fileGuid of the Request to look up.
		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();
	    String num = (String)Util.get(dec, "uniqueKey");
	    
	    //search request by fileGuid
	    Instance inRequest = getRequestByFileGuid(ctx.getTypeFactory(), num);
	    Long userId = (Long)Util.get(inRequest, "userId");
	    // The matching User's ncesGuid is sent as the UserId header of both HTTP calls. It is null
	    // when there is not exactly one user with this id.
	    String ncesUserKey = getNcesUserKeyByUserId(ctx.getTypeFactory(), userId);
	    if (inRequest != null) {
	    	// Each file-list entry is a JSON object carrying ln_type and ln_id, both cast to Long
	    	// because json-simple parses integer numbers as Long.
	    	JSONArray links = loadEcdLinks(ncesUserKey, (Long)Util.get(inRequest, "rqId"));
		    if (links != null) {
		    	for (int i = 0; i < links.size(); i++) {
		    		JSONObject link = (JSONObject)links.get(i);
		    		Long lnType = (Long)link.get("ln_type");
		    		// Only links whose ln_type equals 8 are downloaded. If a download yields null,
		    		// the loop goes on to the next link.
		    		if (lnType.longValue() == 8) {
		    			Long lnId = (Long)link.get("ln_id");
        				String xml = loadEcdFile(ncesUserKey, lnId);
        				if (xml != null) {
        					PermissionNoticeDocumentCreator creator = new PermissionNoticeDocumentCreator();
        					// Removes whitespace between a '>' and the next '<', so "<a>\n  <b>"
        					// becomes "<a><b>" and indentation between tags does not reach the
        					// parser as text.
        					String compactXml = xml.replaceAll("(?:>)(\\s*)<", "><");
        					PermissionNoticeDocument doc = creator.create(compactXml);
        					Util.set(dec, doc.getRegLnp(), "inspLNP");
        					Util.set(dec, doc.getRegNumber(), "regNumA");
        					Util.set(dec, doc.getCustomsCode(), "dispatchCustomsOffice.code");
        					Util.set(dec, doc.getDeliveryCustomsCode(), "destinationCustomsOffice.code");
        					Util.set(dec, doc.getDeliveryStampNumber(), "sealNumber");
        					// Short.parseShort throws NumberFormatException when the stamp count
        					// is null, empty, not numeric or outside -32768..32767, and the
        					// exception leaves process.
        					Util.set(dec, Short.parseShort(doc.getDeliveryStampCount()), "sealQuantity");
        					Util.set(dec, doc.getDeliveryDateLimit(), "deliveryTerm");
        					// Stops after the first notice has been applied, so any later type-8
        					// links are ignored.
        					return;
        				}
		    		}
		    	}
		    }
	    }
	}
	
	@SuppressWarnings("unchecked")
	private Instance getRequestByFileGuid(TypeFactory typeFac, String num) {
		PredictableType ptype = (PredictableType) typeFac.getType("Request");
		Instance example = ptype.newInstance();
		Util.set(example, num, "fileGuid");
		Collection<Instance> col = ptype.filterByExample("ByFileGuidSimple", example).getInstances();
		// A match is returned only when exactly one Request has this fileGuid. Zero or several
		// matches give null.
		return col.size() == 1 ? col.iterator().next() : null;
	}
	
    @SuppressWarnings("unchecked")
	private String getNcesUserKeyByUserId(TypeFactory typeFactory, Long id) {
		PredictableType ptype = (PredictableType) typeFactory.getType("User");
		Instance newUser = ptype.newInstance();
		DynamicInstance userToFound = (DynamicInstance) newUser;
		userToFound.set(id);
		// The example User gets the id through DynamicInstance.set and is looked up with the
		// UniqueId filter. A key is returned only for a single match.
		Collection<Instance> users = ptype.filterByExample("UniqueId", userToFound).getInstances();
		if (users.size() == 1) {
			Instance foundUser = users.iterator().next();
			return (String)Util.get(foundUser, "ncesGuid");
		}
		return null;
	}
    
	@SuppressWarnings("unchecked")
	private JSONArray loadEcdLinks(String userId, Long requestId) {
		HttpURLConnection connection = null;
		try {
			// Builds the file-list URL as the base URL plus "/files/" plus the request id. For
			// example, requestId 42 gives ".../files/42".
			StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL)
			.append("/files/")
			.append(requestId);
			
			connection = (HttpURLConnection) (new URL(url.toString())).openConnection();
			connection.setRequestProperty("Content-Type", "application/xml");
			connection.setRequestProperty("Authorization", "Bearer YOUR_NCES_TOKEN");
			connection.setRequestProperty("UserId", userId);
			connection.setRequestProperty("isBTS", "true");
			connection.setRequestMethod("GET");
			// Connecting and reading may each take up to 120000 ms, which is two minutes.
			connection.setConnectTimeout(120000);
			connection.setReadTimeout(120000);
			connection.connect();
			int httpStatus = connection.getResponseCode();
			String response = null;
			JSONParser parser = new JSONParser();
			// On a non-200 status the error body is logged and is still parsed as JSON below.
			if (httpStatus == 200) {
				response = Util.getResponseBody(connection, false);
			} else {
				LOGGER.error("Response status from NCES: " + httpStatus);
				response = Util.getResponseBody(connection, true);
				System.out.println("Error get files from NCES. " + response);
			}
			// The body must be a JSON object. A missing "files" key returns null, and a parse or
			// cast failure is caught and also yields null.
			JSONObject jsonAnswer = (JSONObject)parser.parse(response);
			return (JSONArray)jsonAnswer.get("files");
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private String loadEcdFile(String userId, Long linkId) {
		HttpURLConnection connection = null;
		try {
			StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL)
			.append("/file/")
			.append(linkId);
			
			connection = (HttpURLConnection) (new URL(url.toString())).openConnection();
			connection.setRequestProperty("Content-Type", "application/xml");
			connection.setRequestProperty("Authorization", "Bearer YOUR_NCES_TOKEN");
			connection.setRequestProperty("UserId", userId);
			connection.setRequestProperty("isBTS", "true");
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(120000);
			connection.setReadTimeout(120000);
			connection.connect();
			int httpStatus = connection.getResponseCode();
			String response = null;
			// Only status 200 returns the body. Any other status is logged and falls through to
			// return null.
			if (httpStatus == 200) {
				response = Util.getResponseBody(connection, false);
				return response;
			} else {
				System.out.print(httpStatus);
				LOGGER.error("Response status from NCES: " + httpStatus);
				response = Util.getResponseBody(connection, true);
				System.out.println("Error get file from NCES. " + response);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		return null;
	}
}
