/*
 * Loads the newest document linked to a request and stores it in the session under "rq_doc". For
 * status 0 or 1, process builds an empty DefaultDocument. Otherwise, when the update job is
 * available, it asks an HTTP gateway for the request's linked files, picks the highest ln_id and
 * downloads that file's XML. If the job is not available, it asks a service proxy for the latest
 * link and its data, using the session login and password. Either way the XML is compacted, built
 * into a document by a creator chosen by link type, and tagged with request id, link id, type and
 * name.
 */
package com.torvaren.customs.request.activity;

import by.zenvilio.ecd.service.GetFlDataIn;
import by.zenvilio.ecd.service.GetFlDataOut;
import by.zenvilio.ecd.service.GetMaxLnIdIn;
import by.zenvilio.ecd.service.GetMaxLnIdOut;
import by.zenvilio.softbox.service.SoftBoxServiceProxy;

import com.torvaren.configurator.DynamicInstance;
import com.torvaren.customs.request.DocumentCreatorFactory;
import com.torvaren.customs.request.RequestStatus;
import com.torvaren.customs.request.RequestStatuses;
import com.torvaren.customs.request.documents.AbstractDocument;
import com.torvaren.customs.request.documents.DefaultDocument;
import com.torvaren.customs.request.documents.creators.AbstractDocumentCreator;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Date;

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

public class GetRequestLastDocument implements Activity {
    private static final Logger log = Logger.getLogger(GetRequestLastDocument.class);
    /**
     * Set from the context at the start of process and read by getRequest, so getRequest can only
     * run after process has begun.
     */
    private TypeFactory fac;

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        // Removed first so that an early return or a failed lookup leaves no document from an
        // earlier request in the session.
        ctx.removeSessionObject("rq_doc");
        fac = ctx.getTypeFactory();
        String username = (String) ctx.getSession().getAttribute("login");
        String password = (String) ctx.getSession().getAttribute("password");
        // Long.parseLong throws NumberFormatException when the parameter is missing or not
        // numeric, before any lookup runs.
        Long requestId = Long.parseLong((String) param.get("requestId"));
        // Stays 0 unless a link is found; it becomes the document's link id.
        Long maxId = 0L;
        Instance rq = getRequest(requestId);
        Long statusId = (Long) Util.get(rq, "statusId");
        // equals is used so that a null status falls through to the else branch instead of
        // failing.
        if (new Long(0).equals(statusId) ||
                new Long(1).equals(statusId)) {
            DefaultDocument doc = new DefaultDocument();
            doc.setRqId(requestId);
            // Type 0 asks the session's status table for the file name of a request that has no
            // linked file yet.
            doc.setLnName(getFileName(ctx, 0L));
            doc.setRqDateOf((Date) Util.get(rq, "dateOf"));
            ctx.putSessionObject("rq_doc", doc);
        } else {

            // Picks the source: the HTTP gateway when the update job is available, otherwise the
            // service proxy with the session credentials.
            if (Util.isRequestsUpdateJobAvailable(request)) {
                // Another user's request is not found for the caller, unless the journal shows the caller all requests.
                JSONObject lastList = Util.isRequestVisible(ctx, request, Util.get(rq, "userId")) ? getLastLink(ctx, requestId) : null;
                if(lastList != null){
                    Long lnType = (Long) lastList.get("ln_type");
                    maxId = (Long) lastList.get("ln_id");
                    AbstractDocumentCreator creator = DocumentCreatorFactory.getCreator(lnType);
                    Long maxLnId = (Long) lastList.get("ln_id");
                    // A null result covers both a non-200 reply and any exception; the method then
                    // returns with no "rq_doc" in the session.
                    String xml = loadByRest(requestId, maxLnId, ctx);
                    if (xml == null) {
                        log.error("Error get file from NCES for link " + maxLnId);
                        return;
                    }
                    // strip whitespace between tags
                    xml = xml.replaceAll("(?:>)(\\s*)<", "><");
                    // The creator parses the compacted XML, so whitespace-only text between tags
                    // never reaches it.
                    AbstractDocument doc = creator.create(xml);
                    doc.setRqId(requestId);
                    doc.setLnId(maxId);
                    // For link type 23 the name lookup is skipped, so the document keeps the name
                    // its creator gave it, if any.
                    if (lnType != 23) {
                        doc.setLnName(getFileName(ctx, lnType));
                    }
                    doc.setLnType(lnType);
                    // For link type 14 the request's date and file guid are also put into the
                    // context as "DateReleased" and "Reason".
                    if (lnType == 14) {
                        ctx.putObject("DateReleased", Util.get(rq, "dateOf"));
                        ctx.putObject("Reason", Util.get(rq, "fileGuid"));
                    }
                    ctx.putSessionObject("rq_doc", doc);
                }
            } else {
                SoftBoxServiceProxy proxy = new SoftBoxServiceProxy();
                // The message type comes from the request status; an unknown status sends an empty
                // string.
                GetMaxLnIdOut list = proxy.getMaxLnId(new GetMaxLnIdIn(username, password, requestId, getMsgType(ctx, statusId)));
                // A non-zero errId here ends processing silently, with no document and no log
                // entry.
                if (list.getErrId().longValue() == 0) {
                    maxId = list.getLN_ID();
                    Long lnType = list.getLN_TYPE();
                    GetFlDataOut data = proxy.getFlData(new GetFlDataIn(maxId, username, password));
                    if (data.getErrId().longValue() == 0) {
                        // Null file data leaves the session without a document and logs nothing.
                        if (data.getFL_DATA() != null) {
                            AbstractDocumentCreator creator = DocumentCreatorFactory.getCreator(lnType);
                            // Same compaction as on the gateway path: "<a>\n  <b/>" becomes
                            // "<a><b/>", and "<a>  </a>" becomes "<a></a>".
                            String fl = data.getFL_DATA().replaceAll("(?:>)(\\s*)<", "><");
                            AbstractDocument doc = creator.create(fl);
                            doc.setRqId(requestId);
                            doc.setLnId(maxId);
                            if (lnType != 23) {
                                doc.setLnName(getFileName(ctx, lnType));
                            }
                            doc.setLnType(lnType);
                            if (lnType == 14) {
                                ctx.putObject("DateReleased", Util.get(rq, "dateOf"));
                                ctx.putObject("Reason", Util.get(rq, "fileGuid"));
                            }
                            ctx.putSessionObject("rq_doc", doc);
                        }
                    } else {
                        log.error("nces returned error " + data.getErrId() + ": " + data.getErrDescr());
                    }
                }
            }
        }
    }

    /**
     * Resolves the request owner's guid, which the gateway takes as the UserId header, then
     * fetches the file for the given link.
     */
    private String loadByRest(Long requestId, Long linkId, Context ctx) {
        String ncesGuid = getEcdRequestOwnerGuidByRequestId(requestId, ctx);
        return loadEcdFile(ncesGuid, linkId);
    }

    /**
     * Sends a GET to /file/{linkId}. It returns the body on HTTP 200. Any other status logs the
     * error body and returns null, and an exception prints its stack trace and returns null.
     */
    private String loadEcdFile(String userId, Long linkId) {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder("http://apimgw.zenvilio.by:8277/ServiceISZL/ecd/v1").append("/file/")
                    .append(linkId);
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_API_TOKEN");
            connection.setRequestProperty("UserId", userId);
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestMethod("GET");
            // 2 * 60000 ms = 120000 ms, two minutes each for connecting and for reading.
            connection.setConnectTimeout(2 * 60000);
            connection.setReadTimeout(2 * 60000);

            connection.connect();

            int httpStatus = connection.getResponseCode();

            String response = null;
            if (httpStatus == 200) {
                response = Util.getResponseBody(connection, false);
                return response;
            } else {
                response = Util.getResponseBody(connection, true);
                log.error("Error get file from NCES. " + response);
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the entry with the largest ln_id, starting from 0. For ids 5, 9, 9 the first 9 wins,
     * because only a strictly larger id replaces the pick. An entry whose id is 0 or below is
     * never chosen, and a null or empty list yields null.
     */
    private JSONObject getLastLink(Context ctx, Long requestId) throws Exception {
        String ncesGuid = getEcdRequestOwnerGuidByRequestId(requestId, ctx);
        Long maxLnId = 0L;
        JSONObject lastLink = null;
        JSONArray files = loadEcdLinks(ncesGuid, requestId);
        if(files != null) {
            for (int i = 0; i < files.size(); i++) {
                JSONObject file = (JSONObject) files.get(i);
                Long lnId = (Long) file.get("ln_id");
                if (lnId > maxLnId) {
                    maxLnId = lnId;
                    lastLink = file;
                }
            }
            return lastLink;
        }else{
            return lastLink;
        }
    }

    /**
     * Loads the request again, takes its userId and finds the User whose "UniqueId" matches. It
     * returns that user's "ncesGuid". iterator().next() throws NoSuchElementException when no user
     * matches.
     */
    private String getEcdRequestOwnerGuidByRequestId(Long requestId, Context ctx) {
        Instance ecdRequest = getRequest(requestId);
        Long ecdRequestOwnerId = (Long) Util.get(ecdRequest, "userId");
        PredictableType userType = (PredictableType) ctx.getTypeFactory().getType("User");
        DynamicInstance userInstanceForSearch = (DynamicInstance) userType.newInstance();
        // The owner id goes into an otherwise empty User instance, which serves as the search
        // example.
        userInstanceForSearch.set(ecdRequestOwnerId);
        Instance ecdRequestOwner = (Instance) userType.filterByExample("UniqueId", userInstanceForSearch).getInstances().iterator().next();
        String ncesGuid = (String) Util.get(ecdRequestOwner, "ncesGuid");
        return ncesGuid;
    }

    /**
     * Sends a GET to /files/{requestId} and returns the "files" array of the JSON reply on HTTP
     * 200. A non-200 status, a parse error or a body that is not a JSON object all end in null.
     */
    private JSONArray loadEcdLinks(String userId, Long requestId){
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder("http://apimgw.zenvilio.by:8277/ServiceISZL/ecd/v1").append("/files/")
                                                                                                   .append(requestId);
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_API_TOKEN");
            connection.setRequestProperty("UserId", userId);
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(2 * 60000);
            connection.setReadTimeout(2 * 60000);
            connection.connect();
            int httpStatus = connection.getResponseCode();
            String response = null;
            JSONParser parser = new JSONParser();
            if(httpStatus == 200){
                response = Util.getResponseBody(connection, false);
                JSONObject jsonAnswer = (JSONObject) parser.parse(response);
                JSONArray links = (JSONArray) jsonAnswer.get("files");
                return links;
            }else{
                response = Util.getResponseBody(connection, true);
                log.error("Error get files from NCES. " + response);
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the request only when exactly one instance matches the id; zero or several matches
     * give null.
     */
    private Instance getRequest(Long rqId) {
        PredictableType type = (PredictableType) fac.getType("Request");
        Instance ex = type.newInstance();
        Util.set(ex, rqId, "rqId");
        Collection<Instance> col = type.filterByExample("Unique", ex).getInstances();
        if (col.size() == 1) {
            return col.iterator().next();
        }
        return null;
    }

    /**
     * Returns the status's message type, or an empty string when the status id is null or absent
     * from the session's "requestStatuses".
     */
    private String getMsgType(Context ctx, Long statusId) {
        RequestStatuses requestStatuses = (RequestStatuses) ctx.getSession().getAttribute("requestStatuses");
        if (statusId != null) {
            RequestStatus status = requestStatuses.getStatus(statusId);
            if (status != null) return status.getMsgType();
        }
        return "";
    }

    /**
     * Relies on the "requestStatuses" session attribute being present.
     */
    private String getFileName(Context ctx, Long typeId) {
        RequestStatuses requestStatuses = (RequestStatuses) ctx.getSession().getAttribute("requestStatuses");
        return requestStatuses.getFileName(typeId);
    }

}
