/*
 * Static HTTP client for the REST service at Constants.NCES_REST_WS_URL. Each method opens its own
 * HttpURLConnection and sets the UserId, isBTS and Authorization headers and long timeouts. It
 * then issues a GET (or a JSON POST in authorize) and parses the body with json-simple only on
 * status 200. On other statuses the error body is logged, and the methods that take a Context also
 * store a message under the session key "errorMessage"; the others just return null or false.
 * handleEcdRequests persists an array of the kind returned by loadEcdRequests, and getLastLink
 * picks one entry from loadEcdLinks.
 */
package by.zenvilio.rest.service;

import by.zenvilio.ecd.service.ClsStatusElement;

import com.torvaren.customs.request.RequestStatuses;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Constants;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.type.PredictableType;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NcesService {

    private static Logger LOGGER = Logger.getLogger(NcesService.class);

    /**
     * Returns the "requests" array for records updated since lastRequestUpdate. The value is
     * appended to the query string without encoding, so it must already be valid there. The method
     * returns null on a non-200 status or any exception, and in both cases also sets the session
     * "errorMessage".
     */
    public static JSONArray loadEcdRequests(Context ctx, String userId, String lastRequestUpdate) {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/requests?date_update=").append(lastRequestUpdate);
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_NCES_API_TOKEN");
            connection.setRequestProperty("UserId", userId);
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestMethod("GET");
            // Connect and read timeouts are both 120000 ms, which is 2 minutes.
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.connect();

            int httpStatus = connection.getResponseCode();
            String response = null;
            JSONParser parser = new JSONParser();
            JSONObject jsonAnswer;
            if (httpStatus == 200) {
                response = Util.getResponseBody(connection, false);
                // If the top-level JSON is not an object, or "requests" is not an array, the cast
                // throws. The catch below then reports it like a network failure.
                jsonAnswer = (JSONObject) parser.parse(response);
                return (JSONArray) jsonAnswer.get("requests");
            } else {
                System.out.print(httpStatus);
                LOGGER.error(new StringBuilder("Response status from NCES: ").append(httpStatus).toString());
                response = Util.getResponseBody(connection, true);
                LOGGER.error(new StringBuilder("Error get files from NCES. ").append(response).toString());
                // The user-facing message is a fixed prefix followed by the raw error body from
                // the server.
                ctx.putSessionObject("errorMessage", new StringBuilder("Сервер НЦЭУ сообщил об ошибке: ").append(response).toString());
            }
        } catch (Exception e) {
            LOGGER.error(e);
            // Parse and cast errors also land here. If e.getMessage() is null, StringBuilder
            // appends the text "null".
            ctx.putSessionObject("errorMessage", new StringBuilder("Сервер НЦЭУ сообщил об ошибке: ").append(e.getMessage()).toString());
        }
        return null;
    }

    /**
     * Returns the raw body of /file/{linkId} without parsing it, or null on a non-200 status or
     * any exception. No session message is set, and exceptions are only printed to standard error.
     */
    public static String loadEcdFile(String userId, Long linkId) {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/file/").append(linkId);
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_NCES_API_TOKEN");
            connection.setRequestProperty("UserId", userId);
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.connect();

            int httpStatus = connection.getResponseCode();
            String response = null;
            if (httpStatus == 200) {
                response = Util.getResponseBody(connection, false);
                return response;
            } else {
                LOGGER.error(new StringBuilder("Response status from NCES: ").append(httpStatus).toString());
                response = Util.getResponseBody(connection, true);
                LOGGER.error(new StringBuilder("Error get file from NCES. ").append(response).toString());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the RQ_DATEUPDATE string from /rqUpdMax. The result is null when the field is
     * absent, the status is not 200, or any step throws.
     */
    public static String getLastUpdated(String userId) {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/rqUpdMax");
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_NCES_API_TOKEN");
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestProperty("UserId", userId);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.connect();

            int httpStatus = connection.getResponseCode();
            String response = null;
            JSONParser parser = new JSONParser();
            JSONObject jsonAnswer;
            if (httpStatus == 200) {
                response = Util.getResponseBody(connection, false);
                System.out.println();
                jsonAnswer = (JSONObject) parser.parse(response);
                // A non-string value in RQ_DATEUPDATE fails the cast, and the catch turns that
                // into a null result.
                return (String) jsonAnswer.get("RQ_DATEUPDATE");
            } else {
                LOGGER.error(new StringBuilder("Response status from NCES: ").append(httpStatus).toString());
                response = Util.getResponseBody(connection, true);
                LOGGER.error(new StringBuilder("Error get max updated from NCES. ").append(response).toString());
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return null;
    }

    /**
     * Fetches the status catalogue and stores it as RequestStatuses under the session attribute
     * "requestStatuses". It returns true only after that store; otherwise it sets "errorMessage"
     * and returns false.
     */
    public static boolean loadStatuses(Context ctx, String userId) {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/cls_status_ext");
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_NCES_API_TOKEN");
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestProperty("UserId", userId);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.connect();

            int httpStatus = connection.getResponseCode();
            String response = null;
            JSONParser parser = new JSONParser();
            JSONObject jsonAnswer;
            if (httpStatus == 200) {
                response = Util.getResponseBody(connection, false);
                jsonAnswer = (JSONObject) parser.parse(response);
                JSONArray statusList = (JSONArray) jsonAnswer.get("clsStatusList");
                // The array is sized to the list so that index i keeps the server's order.
                ClsStatusElement[] statusArray = new ClsStatusElement[statusList.size()];
                for (int i = 0; i < statusList.size(); i++) {
                    JSONObject status = (JSONObject) statusList.get(i);
                    ClsStatusElement statusElement = new ClsStatusElement();
                    // json-simple parses whole JSON numbers as Long, so these casts hold for
                    // integer fields. A fractional number would arrive as Double, throw
                    // ClassCastException here and make the method return false.
                    statusElement.setST_TYPE((Long) status.get("st_TYPE"));
                    statusElement.setST_ID((Long) status.get("st_ID"));
                    statusElement.setST_NAME((String) status.get("st_NAME"));
                    statusArray[i] = statusElement;
                }
                ctx.getSession().setAttribute("requestStatuses", new RequestStatuses(statusArray));
                return true;
            } else {
                LOGGER.error(new StringBuilder("Response status from NCES: ").append(httpStatus).toString());
                response = Util.getResponseBody(connection, true);
                LOGGER.error(new StringBuilder("Error load statuses from NCES. ").append(response).toString());
                ctx.putSessionObject("errorMessage", new StringBuilder("Сервер НЦЭУ сообщил об ошибке: ").append(response).toString());
            }
        } catch (Exception e) {
            LOGGER.error(e);
            ctx.putSessionObject("errorMessage", new StringBuilder("Сервер НЦЭУ сообщил об ошибке: ").append(e.getMessage()).toString());
        }
        return false;
    }


    /**
     * Returns the entry from loadEcdLinks with the largest ln_id. The search starts at 0 with a
     * strict comparison, so only positive ids qualify and the first of equal maxima wins: for ids
     * 5, 9, 9, 3 the first 9 is returned. The result is null when the links cannot be loaded, the
     * list is empty or no id exceeds 0. An entry without ln_id unboxes null and throws
     * NullPointerException out of the method.
     */
    public static JSONObject getLastLink(Long requestId, String userId) throws Exception{
        Long maxLnId = 0l;
        JSONObject lastLink = null;
        JSONArray files = loadEcdLinks(userId, requestId);
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                JSONObject file = (JSONObject) files.get(i);
                Long lnId = (Long)file.get("ln_id");
                if(lnId > maxLnId){
                    maxLnId = lnId;
                    lastLink = file;
                }
            }
            return lastLink;
        }
        return lastLink;
    }


    /**
     * Returns the "files" array for /files/{requestId}, or null on a non-200 status or any
     * exception; exceptions are only printed to standard error.
     */
    public static JSONArray loadEcdLinks(String userId, Long requestId) {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/files/").append(requestId);
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_NCES_API_TOKEN");
            connection.setRequestProperty("UserId", userId);
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.connect();

            int httpStatus = connection.getResponseCode();
            String response = null;
            JSONParser parser = new JSONParser();
            JSONObject jsonAnswer;
            if (httpStatus == 200) {
                response = Util.getResponseBody(connection, false);
                jsonAnswer = (JSONObject) parser.parse(response);
                return (JSONArray) jsonAnswer.get("files");
            } else {
                LOGGER.error(new StringBuilder("Response status from NCES: ").append(httpStatus).toString());
                response = Util.getResponseBody(connection, true);
                LOGGER.error(new StringBuilder("Error get files from NCES. ").append(response).toString());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For each JSON request it finds or creates the local Instance with the same rqId, copies the
     * server fields onto it and stores it right away. It also tracks the newest date_update and,
     * when it finds one, writes that value to the user's "maxRqUpdate" and stores the user.
     */
    public static void handleEcdRequests(JSONArray ecdRequests, PredictableType requestType, Instance user) throws Exception {
        Long userId = (Long) Util.get(user, "id");
        DateFormat dateFormatFromNces = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // In SimpleDateFormat "S" counts milliseconds, so the six S letters write the milliseconds
        // zero-padded to six digits: 45 ms becomes 000045.
        DateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        Date localLastRequestUpdate = null;
        // With an empty array the loop is skipped and localLastRequestUpdate stays null, so the
        // user is not stored either.
        if (ecdRequests.size() > 0) {
            LOGGER.info(new StringBuilder("start handle ecdRequests to user with id = ").append((Object) Util.get(user, "id")).append(", nick = ").append((Object) Util.get(user, "nick")).toString());
            for (int i = 0; i < ecdRequests.size(); i++) {
                JSONObject ecdRequest = (JSONObject) ecdRequests.get(i);
                Long rqId = (Long) ecdRequest.get("id");
                // Matching on rqId makes a repeated run update the existing record instead of
                // adding a second one.
                Instance localRequest = getRequestByRqId(requestType, rqId);
                Util.set(localRequest, rqId, "rqId");
                Util.set(localRequest, userId, "userId");
                // A missing or malformed date_update throws and ends the whole run. Records stored
                // earlier in the loop stay stored, but maxRqUpdate is not written.
                Date dateUpdateFromNces = dateFormatFromNces.parse((String) ecdRequest.get("date_update"));
                if (dateUpdateFromNces != null) {
                    Util.set(localRequest, dateUpdateFromNces, "dateUpdate");
                    // Keeps the latest value seen. For example, updates at 10:00, 12:00 and 11:00
                    // leave 12:00.
                    if (localLastRequestUpdate == null || dateUpdateFromNces.after(localLastRequestUpdate)) {
                        localLastRequestUpdate = dateUpdateFromNces;
                    }
                }
                Util.set(localRequest, ecdRequest.get("pto_code"), "ptoCode");
                if (ecdRequest.get("date_of") != null){
                    Util.set(localRequest, dateFormatFromNces.parseObject((String) ecdRequest.get("date_of")), "dateOf");
                }
                Util.set(localRequest, ecdRequest.get("ed_type"), "type");
                if (ecdRequest.get("g05") != null) {
                    // g05 arrives as text and is stored as an int. Non-numeric text throws
                    // NumberFormatException and ends the run.
                    Util.set(localRequest, Integer.parseInt((String) ecdRequest.get("g05")), "g05");
                }
                Util.set(localRequest, ecdRequest.get("file_guid"), "fileGuid");
                Util.set(localRequest, ecdRequest.get("remark"), "remark");
                Util.set(localRequest, ecdRequest.get("reg_no"), "regNo");
                Util.set(localRequest, ecdRequest.get("app_no"), "appNo");
                Util.set(localRequest, ecdRequest.get("lnp"), "lnp");
                if (ecdRequest.get("date_reg") != null) {
                    Util.set(localRequest, dateFormatFromNces.parse((String) ecdRequest.get("date_reg")), "dateReg");
                }
                if (ecdRequest.get("date_app") != null) {
                    Util.set(localRequest, dateFormatFromNces.parse((String) ecdRequest.get("date_app")), "dateApp");
                }
                Util.set(localRequest, ecdRequest.get("status_id"), "statusId");
                // Each record is stored on its own, so the stores are not grouped into one unit.
                localRequest.store();
            }
            LOGGER.info(new StringBuilder("end handle ecdRequests to user with id = ").append((Object) Util.get(user, "id")).append(", nick = ").append((Object) Util.get(user, "nick")).toString());
        }
        if (localLastRequestUpdate != null) {
            // The user's marker is saved as a string in the local format, not as a Date.
            Util.set(user, localDateFormat.format(localLastRequestUpdate), "maxRqUpdate");
            user.store();
        }
    }

    /**
     * Builds an example with only rqId set and filters it through "Unique". It returns the first
     * match, or a new unsaved instance when there is none. If several records match, the
     * collection's iteration order decides which one is returned.
     */
    private static Instance getRequestByRqId(PredictableType type, Long rqId) {
        Instance ex = type.newInstance();
        Util.set(ex, rqId, "rqId");
        Collection<Instance> col = type.filterByExample("Unique", ex).getInstances();
        return ((col.size() >= 1) ? col.iterator().next() : type.newInstance());
    }


    /**
     * Calls /request/{rqId} and casts the "requests" member to a single object. If that member is
     * an array or anything else, the cast throws and the method returns null. Null is also
     * returned on a non-200 status.
     */
    public static JSONObject loadEcdRequest(Long rqId, String userId) {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/request/").append(rqId);
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_NCES_API_TOKEN");
            connection.setRequestProperty("UserId", userId);
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.connect();

            int httpStatus = connection.getResponseCode();
            String response = null;
            JSONParser parser = new JSONParser();
            JSONObject jsonAnswer;
            if (httpStatus == 200) {
                response = Util.getResponseBody(connection, false);
                jsonAnswer = (JSONObject) parser.parse(response);
                return (JSONObject) jsonAnswer.get("requests");
            } else {
                LOGGER.error(new StringBuilder("Response status from NCES: ").append(httpStatus).toString());
                response = Util.getResponseBody(connection, true);
                LOGGER.error(new StringBuilder("Error get files from NCES. ").append(response).toString());
                return null;
            }
        } catch (Exception e) {
            LOGGER.error(e);
            return null;
        }
    }


    /**
     * POSTs a JSON body with login, pass, servCode 2 and an empty version. On status 200 it
     * returns the parsed answer; on other statuses it returns the parsed error body. Any
     * exception, including an error body that is not a JSON object, gives null.
     */
    public static JSONObject authorize(String login, String password) {
        JSONObject requestBody = new JSONObject();
        requestBody.put("login", login);
        requestBody.put("pass", password);
        requestBody.put("servCode", 2l);
        requestBody.put("version", "");

        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/authorize");
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer YOUR_NCES_API_TOKEN");
            connection.setRequestMethod("POST");
            // 1200000 ms is 20 minutes, ten times the timeout the GET methods use.
            connection.setConnectTimeout(1200000);
            connection.setReadTimeout(1200000);
            // Output must be enabled before getOutputStream. Opening that stream already connects,
            // so the later connect() call has no further effect.
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(requestBody.toString());
            osw.flush();
            osw.close();
            os.close();
            connection.connect();

            int httpStatus = connection.getResponseCode();
            String response = null;
            JSONParser parser = new JSONParser();
            JSONObject jsonAnswer;
            if (httpStatus == 200) {
                response = Util.getResponseBody(connection, false);
                jsonAnswer = (JSONObject) parser.parse(response);
                // Sets errId to 0 on success, overwriting any errId the server sent.
                jsonAnswer.put("errId", 0l);
                return jsonAnswer;
            } else {
                LOGGER.error(new StringBuilder("Response status from NCES: ").append(httpStatus).toString());
                response = Util.getResponseBody(connection, true);
                LOGGER.error(new StringBuilder("Error authorize from NCES. ").append(response).toString());
                // The error body is returned as parsed, so any errId in it comes from the server
                // unchanged.
                return (JSONObject) parser.parse(response);
            }
        } catch (Exception e) {
            LOGGER.error(e);
            return null;
        }
    }
}
