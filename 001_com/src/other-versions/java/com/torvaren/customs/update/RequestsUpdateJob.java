/*
 * Every three minutes, on a background thread, pulls the requests changed since a per-user mark
 * from the NCES REST service and writes them into local Request instances. Each pass opens one
 * Hibernate session and picks users through an example filter. For each user with an ncesGuid it
 * fetches a JSON array of requests, then, inside one transaction, finds or creates the Request
 * with the same rqId, copies its fields and stores it. The newest date_update seen is saved on the
 * user as maxRqUpdate and is sent as date_update in that user's next query. Failures are logged at
 * each level, so one bad request or user does not stop the rest.
 */
package com.torvaren.customs.update;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Constants;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RequestsUpdateJob {

    private static final Logger LOGGER = Logger.getLogger(RequestsUpdateJob.class);
    /**
     * Matches the NCES timestamps, which have no fractional seconds or zone; it formats the
     * date_update query value and parses the date fields.
     */
    private static final DateFormat DATE_FORMAT_FROM_NCES = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Storage form of maxRqUpdate; its first 19 characters hold the date and time that
     * processUserRequests turns back into the NCES form.
     */
    private static final DateFormat LOCAL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");

    /**
     * Each call starts one more polling thread. The loop carries on after any failed pass and ends
     * only when the thread is interrupted.
     */
    public static void run() {
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        try {
                            update();
                        } catch (Exception e) {
                            LOGGER.error("Error during update: ", e);
                        }
                        // The pause of 3 × 60 × 1000 = 180000 ms follows every pass, whether it
                        // failed or not, so each pass starts three minutes after the previous one
                        // ends.
                        Thread.sleep(3 * 60 * 1000); // 3 минуты
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("Update thread interrupted", e);
                }
            }
        }.start();
    }

    private static void update() {
        LOGGER.info("Start handle ecdRequests job");
        SingleSessionContext ctx = new SingleSessionContext();
        Session session = null;
        
        try {
            session = ctx.createSession(null, null);
            if (session == null) {
                LOGGER.error("Failed to create Hibernate session");
                return;
            }
            SessionContext.getSessionFactory().getSettings().setJdbcBatchSize(100);
            SessionContext.getSessionFactory().getSettings().setSecondLevelCacheEnabled(false);
            
            TypeFactory factory = TypeFactory.newInstance();
            PredictableType userType = (PredictableType) factory.getType("User");
            PredictableType requestType = (PredictableType) factory.getType("Request");
            
            if (userType == null || requestType == null) {
                LOGGER.error("Failed to get required types from factory");
                return;
            }
            
            Instance userInstanceForSearch = userType.newInstance();
            Util.set(userInstanceForSearch, "", "nick");
            Util.set(userInstanceForSearch, "", "description");
            
            Collection<Instance> users = userType.filterByExample("Like", userInstanceForSearch).getInstances();          
            
            // Any return inside this try still runs the finally block that closes the session, but
            // it skips the closing log line at the end of the method.
            if (users == null || users.isEmpty()) {
                LOGGER.info("No users found for processing");
                return;
            }
            
            // Each user is handled on its own: an exception for one is logged here and the loop
            // moves to the next.
            for (Instance user : users) {
                try {
                    processUserRequests(user, requestType, session);
                } catch (Exception e) {
                    LOGGER.error("Error processing user with id: " + Util.get(user, "id"), e);
                }
            }
            
        } catch (Exception e) {
            LOGGER.error("Error in update process", e);
        } finally {
            if (session != null && session.isOpen()) {
                try {
                    session.close();
                } catch (Exception e) {
                    LOGGER.error("Error closing session", e);
                }
            }
        }
        
        LOGGER.info("End handle ecdRequests job");
    }

    private static void processUserRequests(Instance user, PredictableType requestType, Session session) 
            throws Exception {
        
        String ncesGuid = (String) Util.get(user, "ncesGuid");
        // Users without an ncesGuid are skipped, since the guid is sent as the UserId header of
        // the query.
        if (ncesGuid == null) {
            return;
        }
        
        String lastRequestsUpdate = (String) Util.get(user, "maxRqUpdate");
        // With no stored mark, the query starts from the current moment, so earlier changes are
        // not fetched. Otherwise the stored value is cut to its first 19 characters, dropping the
        // fraction, and its space becomes the T of the NCES pattern.
        if (lastRequestsUpdate == null) {
            lastRequestsUpdate = DATE_FORMAT_FROM_NCES.format(new Date());
        } else {
            lastRequestsUpdate = lastRequestsUpdate.substring(0, 19).replace(" ", "T");
        }
        
        JSONArray ecdRequests = loadEcdRequests(ncesGuid, lastRequestsUpdate);
        // A failed or empty download leaves the user untouched and opens no transaction.
        if (ecdRequests == null || ecdRequests.isEmpty()) {
            return;
        }
        
        Transaction transaction = null;
        try {
            // All requests of this user and the update of its mark share this transaction. Only
            // exceptions that escape handleEcdRequests roll it back, and they are rethrown so they
            // are logged per user.
            transaction = session.beginTransaction();
            handleEcdRequests(ecdRequests, requestType, user, session);
            transaction.commit();
        } catch (Exception e) {
            if (transaction != null) {
                try {
                    transaction.rollback();
                } catch (Exception rollbackEx) {
                    LOGGER.error("Error rolling back transaction", rollbackEx);
                }
            }
            throw e;
        }
    }

    private static void handleEcdRequests(JSONArray ecdRequests, PredictableType requestType, Instance user, Session session) 
            throws Exception {
        
        Long userId = (Long) Util.get(user, "id");
        if (userId == null) {
            return;
        }
        
        LOGGER.info("Start handle ecdRequests for user with id = " + userId + ", nick = " + Util.get(user, "nick"));
        
        Date localLastRequestUpdate = null;
        
        for (int i = 0; i < ecdRequests.size(); i++) {
            JSONObject ecdRequest = (JSONObject) ecdRequests.get(i);
            if (ecdRequest == null) {
                continue;
            }
            
            // json-simple gives integer numbers as Long. This cast sits outside the per-request
            // try, so a non-integer id aborts the user's whole transaction.
            Long rqId = (Long) ecdRequest.get("id");
            if (rqId == null) {
                continue;
            }
            
            try {
                // Yields the stored Request with this rqId, or a new instance when none exists, so
                // unknown requests get created. It yields null only after a lookup error, and that
                // request is then skipped.
                Instance localRequest = getRequestByRqId(requestType, rqId, session);
                if (localRequest == null) {
                    continue;
                }
                
                Util.set(localRequest, rqId, "rqId");
                Util.set(localRequest, userId, "userId");
                
                String dateUpdateStr = (String) ecdRequest.get("date_update");
                if (dateUpdateStr != null) {
                    try {
                        Date dateUpdateFromNces = DATE_FORMAT_FROM_NCES.parse(dateUpdateStr);
                        Util.set(localRequest, dateUpdateFromNces, "dateUpdate");
                        
                        // Keeps the newest date_update across the requests: of two requests, the
                        // later one sets the mark.
                        if (localLastRequestUpdate == null || dateUpdateFromNces.after(localLastRequestUpdate)) {
                            localLastRequestUpdate = dateUpdateFromNces;
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error parsing date_update for request id: " + rqId, e);
                    }
                }
                
                setRequestField(localRequest, ecdRequest, "date_of", "dateOf", DATE_FORMAT_FROM_NCES);
                setRequestField(localRequest, ecdRequest, "ed_type", "type");
                setRequestField(localRequest, ecdRequest, "file_guid", "fileGuid");
                setRequestField(localRequest, ecdRequest, "remark", "remark");
                setRequestField(localRequest, ecdRequest, "reg_no", "regNo");
                setRequestField(localRequest, ecdRequest, "app_no", "appNo");
                setRequestField(localRequest, ecdRequest, "date_reg", "dateReg", DATE_FORMAT_FROM_NCES);
                setRequestField(localRequest, ecdRequest, "date_app", "dateApp", DATE_FORMAT_FROM_NCES);
                
                // The status is written only when the feed has one and it differs from the local
                // value, and the change is logged.
                Long oldStatus = (Long) Util.get(localRequest, "statusId");
                Long newStatus = (Long) ecdRequest.get("status_id");
                if (newStatus != null && !newStatus.equals(oldStatus)) {
                    LOGGER.info("Changing status for request " + rqId + " from: " + oldStatus + " to: " + newStatus);
                    Util.set(localRequest, newStatus, "statusId");
                }
                
                localRequest.store();
                
            } catch (Exception e) {
                LOGGER.error("Error processing request with id: " + rqId, e);
            }
        }
        
        // The mark moves only when at least one date_update parsed; otherwise the next query
        // repeats the same bound.
        if (localLastRequestUpdate != null) {
            Util.set(user, LOCAL_DATE_FORMAT.format(localLastRequestUpdate), "maxRqUpdate");
            user.store();
        }
        
        LOGGER.info("End handle ecdRequests for user with id = " + userId);
    }

    /**
     * Absent or null source values leave the target as it is, so the feed never clears a local
     * field.
     */
    private static void setRequestField(Instance request, JSONObject source, String sourceField, String targetField) {
        Object value = source.get(sourceField);
        if (value != null) {
            Util.set(request, value, targetField);
        }
    }

    /**
     * A date that fails to parse is logged, and the target keeps its old value.
     */
    private static void setRequestField(Instance request, JSONObject source, String sourceField, String targetField, DateFormat dateFormat) {
        String dateStr = (String) source.get(sourceField);
        if (dateStr != null) {
            try {
                Date date = dateFormat.parse(dateStr);
                Util.set(request, date, targetField);
            } catch (Exception e) {
                LOGGER.error("Error parsing date field " + sourceField + " with value: " + dateStr, e);
            }
        }
    }

    private static Instance getRequestByRqId(PredictableType type, Long rqId, Session session) {
        if (type == null || rqId == null || session == null) {
            // With a null argument no lookup runs: the result is a new instance when the type is
            // known, and null otherwise.
            return type != null ? type.newInstance() : null; // Возвращаем новый экземпляр если есть тип
        }
        
        try {
            Instance ex = type.newInstance();
            Util.set(ex, rqId, "rqId");
            
            // Looks up by rqId with the Unique filter and uses the first match. No match gives a
            // new instance for the caller to fill and store.
            Collection<Instance> col = type.filterByExample("Unique", ex).getInstances();
            if (col == null || col.isEmpty()) {
                return type.newInstance();
            }
            
            return col.iterator().next();
        } catch (Exception e) {
            LOGGER.error("Error getting request by rqId: " + rqId, e);
            return null;
        }
    }

    private static JSONArray loadEcdRequests(String userId, String lastRequestUpdate) {
        HttpURLConnection con = null;
        try {
            // The ncesGuid arrives here as userId and goes out in the UserId header, while the
            // date bound goes in the date_update query parameter.
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/requests?date_update=").append(lastRequestUpdate);
            con = (HttpURLConnection) new URL(url.toString()).openConnection();
            con.setRequestProperty("Content-Type", "application/xml");
            con.setRequestProperty("Authorization", "Bearer <API_TOKEN>");
            con.setRequestProperty("UserId", userId);
            con.setRequestProperty("isBTS", "true");
            con.setRequestMethod("GET");
            // Both timeouts are 120000 ms, two minutes.
            con.setReadTimeout(120000);
            con.setConnectTimeout(120000);
            con.connect();
			
            int httpStatus = con.getResponseCode();
            // Any status other than 200 is logged together with its body and treated as no data.
            if (httpStatus != 200) {
                LOGGER.error("Response status from NCES: " + httpStatus);
                String response = Util.getResponseBody(con, true);
                LOGGER.error("Error getting files from NCES. Status: " + httpStatus + ", Response: " + response);
                return null;
            }
            
            String response = Util.getResponseBody(con, false);
            if (response == null) {
                return null;
            }
            
            JSONParser parser = new JSONParser();
            JSONObject jsonAnswer = (JSONObject) parser.parse(response);
            // The body must be a JSON object whose requests key holds the array. A missing key
            // gives null, which the caller treats as nothing to do, and any other shape throws
            // into the catch below, which also returns null.
            return (JSONArray) jsonAnswer.get("requests");
			
        } catch (Exception e) {
            LOGGER.error("Error loading ECD requests for user: " + userId, e);
            return null;
        } finally {
            // Disconnecting in finally releases the connection on every path, including the error
            // returns.
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    LOGGER.error("Error disconnecting HTTP connection", e);
                }
            }
        }
    }
}
