/*
 * Runs a daily background job that synchronises request records from the NCES REST service and
 * exports their original documents as XML files. Each cycle first runs `update`, which asks the
 * service, per user with an ncesGuid, for requests changed since that user's stored maxRqUpdate,
 * upserts them by rqId and advances maxRqUpdate. It then runs `export`, which selects requests
 * with statusId 8, resolves each owner's ncesGuid, fetches the original document's link id and
 * then its content, and writes it under the configured export folder. Each database helper opens
 * and closes its own `SingleSessionContext` session. The HTTP helpers return null on failure, and
 * callers skip that item.
 */
package com.torvaren.customs.update;

import com.torvaren.configurator.DynamicInstance;
import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RequestExportToFileJob {

    private static Logger LOGGER = Logger.getLogger(RequestExportToFileJob.class);

    /**
     * Returns at once; each call starts a separate thread with its own schedule.
     */
    public static void run() {

        new Thread() {

            @Override
            public void run() {
                try {
                    Calendar calendar = Calendar.getInstance();
                    // The day is added before the hour is set, so the first run is always on the
                    // next calendar day; called at 00:30, the first run comes about 24.5 hours
                    // later, not 30 minutes later.
                    calendar.add(Calendar.DATE, 1);
                    // The first run goes to tomorrow at 01:00 (hour of day 1), with
                    // minutes and seconds zeroed.
                    calendar.set(Calendar.HOUR_OF_DAY, 1);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    Date actionDate = calendar.getTime();
                    // The current time is taken directly, on the same clock as actionDate, so
                    // the wait is not shifted by any zone difference.
                    Date currentDate = new Date();
                    LOGGER.info("actionDate = " + actionDate);
                    LOGGER.info("currentDate = " + currentDate);
                    long untilActionExecute = actionDate.getTime() - currentDate.getTime();
                    Thread.sleep(untilActionExecute);

                    while (true) {
                        Long before = new Date().getTime();
                        try {
                            // Both steps share one try, so if `update` throws, `export` is skipped
                            // for that cycle.
                            update();
                            export();
                        } catch (Exception e) {
                            LOGGER.error("error export requests to file", e);
                        }
                        Long after = new Date().getTime();
                        // The cycle's own run time is subtracted, so runs start about 86,400,000
                        // ms (24 h) apart. An exception from update or export is logged and the
                        // next cycle still runs; a negative sleep leaves the loop and ends the thread.
                        Thread.sleep(1000 * 60 * 60 * 24 - (after - before));
                    }
                } catch (Exception e) {
                    // Ends the thread after an interrupt or an invalid sleep; nothing restarts it.
                    LOGGER.error("error export requests to file", e);
                }
            }

        }.start();
    }

    private static void export() {

        /* Map<userId, ncesGuid> */
        Map<Long, String> ncesGuidToUserIdMap = new HashMap<>();
        // If no matching setting exists, this throws before any request is read.
        String path = getPathToExport();
        // A trailing separator of the style the configured path already uses ('/' when it uses
        // none) is added, because file names are appended to it directly.
        if ((path.contains("/") || !path.contains("\\")) && !path.endsWith("/")) {
            path = path + "/";
        }
        if (path.contains("\\") && !path.endsWith("\\")) {
            path = path + "\\";
        }

        final File folderToExport = new File(path);
        if (!folderToExport.exists()) {
            // Created together with any missing parent folders.
            folderToExport.mkdirs();
        }

        final SingleSessionContext ctx = new SingleSessionContext();
        // This session stays open for the whole loop; it is closed at the end, or before
        // rethrowing when the ncesGuid lookup fails.
        final Session session = ctx.createSession(null, null);
        SessionContext.setJdbcBatchSize(100);
        SessionContext.setSecondLevelCacheEnabled(false);

        TypeFactory factory = TypeFactory.newInstance();
        PredictableType requestType = (PredictableType) factory.getType("Request");
        Instance requestInstanceForSearch = requestType.newInstance();
        // Only requests whose example statusId is 8 are passed to the "ReleasedDtAndSd" filter.
        Util.set(requestInstanceForSearch, 8L, "statusId");

        final Collection<Instance> requests = requestType.filterByExample("ReleasedDtAndSd", requestInstanceForSearch).getInstances();

        for (Instance request : requests) {
            Long rqId = (Long) Util.get(request, "rqId");
            Long userId = (Long) Util.get(request, "userId");
            String fileGuid = (String) Util.get(request, "fileGuid");
            String edType = (String) Util.get(request, "type");
            // The suffix is "_SD.xml" only when type equals that literal; otherwise it is
            // "_DT.xml", so fileGuid "abc" gives "abc_DT.xml".
            String fileNamePostfix = "ИЭСД".equals(edType) ? "_SD.xml" : "_DT.xml";
            String ncesGuid = null;
            if (ncesGuidToUserIdMap.containsKey(userId)) {
                ncesGuid = ncesGuidToUserIdMap.get(userId);
            } else {
                try {
                    ncesGuid = getNcesGuidByUserId(userId);
                } catch (RuntimeException e) {
                    // Closes this loop's session before the exception ends the export; the run
                    // loop then logs it.
                    session.close();
                    throw e;
                }
                ncesGuidToUserIdMap.put(userId, ncesGuid);
            }
            // Requests without an owner ncesGuid, a link with ln_type 0 or a file body are skipped
            // silently, and no file is written for them.
            if (ncesGuid == null) {
                continue;
            }
            Long linkId = loadEcdLinkIdOfOriginalDocument(ncesGuid, rqId);
            if (linkId == null) {
                continue;
            }
            String xml = loadEcdFile(ncesGuid, linkId);
            if (xml == null) {
                continue;
            }
            try {
                File exportFile = new File(path + fileGuid + fileNamePostfix);
                // A separator is appended so that a sibling such as "/data/out2" cannot pass a
                // prefix test for "/data/out"; a fileGuid like "../x" resolves outside the folder
                // and is skipped.
                String folderPath = folderToExport.getCanonicalPath();
                if (!folderPath.endsWith(File.separator)) {
                    folderPath = folderPath + File.separator;
                }
                if (!exportFile.getCanonicalPath().startsWith(folderPath)) {
                    LOGGER.error("error write to file, file name is outside export folder: " + fileGuid);
                    continue;
                }
                // Any existing file of the same name is overwritten, and the XML is written as
                // UTF-8 bytes.
                try (FileOutputStream fos = new FileOutputStream(exportFile)) {
                    fos.write(xml.getBytes("UTF-8"));
                }
            } catch (Exception e) {
                // A write failure affects only this request, and the loop moves on to the next
                // one.
                LOGGER.error("error write to file", e);
            }
        }

        session.close();
    }

    private static void update() throws Exception {

        final SingleSessionContext ctx = new SingleSessionContext();
        final Session session = ctx.createSession(null, null);
        SessionContext.setJdbcBatchSize(100);
        SessionContext.setSecondLevelCacheEnabled(false);

        TypeFactory factory = TypeFactory.newInstance();
        PredictableType userType = (PredictableType) factory.getType("User");
        Instance userInstanceForSearch = userType.newInstance();
        Util.set(userInstanceForSearch, "", "nick");
        Util.set(userInstanceForSearch, "", "description");

        final Collection<Instance> users = userType.filterByExample("Like", userInstanceForSearch).getInstances();

        for (Instance user : users) {
            // Users without an ncesGuid are not queried and keep their stored maxRqUpdate.
            String ncesGuid = (String) Util.get(user, "ncesGuid");
            if (ncesGuid == null) {
                continue;
            }

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String lastRequestsUpdate = (String) Util.get(user, "maxRqUpdate");
            if (lastRequestsUpdate == null) {
                // With no stored mark, the query starts from the current time rather than from the
                // earliest data.
                lastRequestsUpdate = dateFormat.format(new Date());
            } else {
                // Keeps the first 19 characters, which drops the fraction written by
                // `handleEcdRequests`, and turns the space into 'T' to match the
                // "yyyy-MM-dd'T'HH:mm:ss" query format; a stored value shorter than 19 characters
                // throws here.
                lastRequestsUpdate = lastRequestsUpdate.substring(0, 19).replace(" ", "T");
            }
            // Null means the call failed, so no transaction is opened for this user.
            JSONArray ecdRequests = loadEcdRequests(ncesGuid, lastRequestsUpdate);
            if (ecdRequests != null) {
                // Each user gets a separate transaction on the shared session, so users handled
                // earlier stay committed if a later one fails.
                final Transaction transaction = session.beginTransaction();
                try {
                    handleEcdRequests(ecdRequests, user);
                } catch (Exception e) {
                    try {
                        if (transaction.isActive()) {
                            transaction.rollback();
                        }
                    } finally {
                        session.close();
                    }
                    throw e;
                }
                if (transaction.isActive()) {
                    transaction.commit();
                }
            }
        }

        session.close();

    }

    private static String getPathToExport() {
        final SingleSessionContext ctx = new SingleSessionContext();
        final Session session = ctx.createSession(null, null);
        SessionContext.setJdbcBatchSize(100);
        SessionContext.setSecondLevelCacheEnabled(false);

        TypeFactory factory = TypeFactory.newInstance();
        PredictableType type = (PredictableType) factory.getType("SettingsValue");
        Instance setting = type.newInstance();
        // Looked up by name through the "UserName" filter, and the first match is used; with no
        // match, `next()` throws after `finally` has closed the session.
        Util.set(setting, "CLIENT_EXPORT_REQUEST_TO_FILE_PATH", "name");
        final Collection<Instance> settings = type.filterByExample("UserName", setting).getInstances();
        String path;
        try {
            Instance settingValue = settings.iterator().next();
            path = (String) Util.get(settingValue, "value");
        } finally {
            session.close();
        }
        return path;
    }

    private static String getNcesGuidByUserId(Long userId) {
        final SingleSessionContext ctx = new SingleSessionContext();
        final Session session = ctx.createSession(null, null);
        SessionContext.setJdbcBatchSize(100);
        SessionContext.setSecondLevelCacheEnabled(false);

        TypeFactory factory = TypeFactory.newInstance();
        PredictableType userType = (PredictableType) factory.getType("User");
        DynamicInstance userInstanceForSearch = (DynamicInstance) userType.newInstance();
        // The lookup is by the user's id through the "UniqueId" filter; if no user is found,
        // `next()` throws a `NoSuchElementException`, which `export` handles by closing its own
        // session.
        userInstanceForSearch.set(userId);

        final Collection<Instance> users = userType.filterByExample("UniqueId", userInstanceForSearch).getInstances();
        String ncesGuid;
        try {
            Instance userInstance = users.iterator().next();
            ncesGuid = (String) Util.get(userInstance, "ncesGuid");
        } finally {
            session.close();
        }
        return ncesGuid;
    }

    /**
     * The first argument is the ncesGuid, sent as the UserId header, and `requestId` is the
     * request's rqId. The method returns the ln_id of the first entry in "files" whose ln_type is
     * 0.
     */
    private static Long loadEcdLinkIdOfOriginalDocument(String userId, Long requestId) {
        HttpURLConnection connection = null;
        try {
            // For rqId 42 this yields the service base URL followed by "/files/42".
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/files/").append(requestId);

            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_API_TOKEN");
            connection.setRequestProperty("UserId", userId);
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestMethod("GET");
            // 120000 ms is two minutes, applied separately to connecting and to reading.
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.connect();
            int httpStatus = connection.getResponseCode();

            String response = null;
            JSONParser parser = new JSONParser();
            if (httpStatus == 200) {
                response = Util.getResponseBody(connection, false);
                JSONObject jsonAnswer = (JSONObject) parser.parse(response);
                JSONArray links = (JSONArray) jsonAnswer.get("files");
                for (int i = 0; i < links.size(); i++) {
                    JSONObject link = (JSONObject) links.get(i);
                    // json-simple parses JSON integers as `Long`, which is why ln_type and ln_id
                    // are cast to `Long`.
                    Long lnType = (Long) link.get("ln_type");
                    if (lnType.longValue() == 0) {
                        return (Long) link.get("ln_id");
                    }
                }
            }
            // Reached when the status is not 200, or when it is 200 but no entry has ln_type 0;
            // the flag true reads the error body for the log.
            response = Util.getResponseBody(connection, true);
            LOGGER.error("Error get files from NCES. " + response);
        } catch (Exception e) {
            // Exceptions are printed to standard error rather than to the logger, and the method
            // then returns null.
            e.printStackTrace();
        }
        return null;
    }

    private static String loadEcdFile(String userId, Long linkId) {
        HttpURLConnection connection = null;
        try {
            // `linkId` is the ln_id returned by `loadEcdLinkIdOfOriginalDocument`, and the
            // response body on 200 is returned unchanged as the document XML.
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/file/").append(linkId);

            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_API_TOKEN");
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
            }
            response = Util.getResponseBody(connection, true);
            LOGGER.error("Error get file from NCES. " + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Upserts every remote request by rqId, keeps the latest date_update, and stores it on the
     * user as maxRqUpdate, in the session and transaction of update().
     */
    private static void handleEcdRequests(JSONArray ecdRequests, Instance user) throws Exception {

        TypeFactory factory = TypeFactory.newInstance();
        PredictableType requestType = (PredictableType) factory.getType("Request");
        // This is the local user id, and it is stored as userId on every upserted request.
        Long userId = (Long) Util.get(user, "id");
        DateFormat dateFormatFromNces = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The service's dates carry whole seconds, so the six-digit fraction is written as zeros,
        // for example ".000000".
        DateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        Date localLastRequestUpdate = null;

        if (ecdRequests.size() > 0) {
            LOGGER.info("start handle ecdRequests to user with id = " + Util.get(user, "id") + ", nick = " + Util.get(user, "nick"));
            for (int i = 0; i < ecdRequests.size(); i++) {
                JSONObject ecdRequest = (JSONObject) ecdRequests.get(i);
                Long rqId = (Long) ecdRequest.get("id");
                // Returns the stored request with this rqId or a new instance, so a repeated rqId
                // updates one record instead of creating a duplicate.
                Instance localRequest = getRequestByRqId(requestType, rqId);
                Util.set(localRequest, rqId, "rqId");
                Util.set(localRequest, userId, "userId");
                // date_update is mandatory: a missing or malformed value throws, which aborts the
                // whole batch for this user, and `update` then rolls it back.
                Date dateUpdateFromNces = dateFormatFromNces.parse((String) ecdRequest.get("date_update"));
                if (dateUpdateFromNces != null) {
                    Util.set(localRequest, dateUpdateFromNces, "dateUpdate");
                    // Keeps the latest date_update across the batch, regardless of the order the
                    // service returns them in.
                    if (localLastRequestUpdate == null || dateUpdateFromNces.after(localLastRequestUpdate)) {
                        localLastRequestUpdate = dateUpdateFromNces;
                    }
                }

                Util.set(localRequest, ecdRequest.get("pto_code"), "ptoCode");
                if (ecdRequest.get("date_of") != null) {
                    Util.set(localRequest, dateFormatFromNces.parseObject((String) ecdRequest.get("date_of")), "dateOf");
                }

                Util.set(localRequest, ecdRequest.get("ed_type"), "type");

                if (ecdRequest.get("g05") != null) {
                    // g05 arrives as a string and is stored as an `Integer`; a non-numeric value
                    // throws and aborts the batch.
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

                // `export` later selects requests by this statusId.
                Util.set(localRequest, ecdRequest.get("status_id"), "statusId");
                // Stored within the transaction opened in `update` for this user.
                localRequest.store();
            }
            LOGGER.info("end handle ecdRequests to user with id = " + Util.get(user, "id") + ", nick = " + Util.get(user, "nick"));
        }

        // Stays null when the array is empty, so the user's maxRqUpdate is left unchanged.
        if (localLastRequestUpdate != null) {
            Util.set(user, localDateFormat.format(localLastRequestUpdate), "maxRqUpdate");
            user.store();
        }
    }

    private static Instance getRequestByRqId(PredictableType type, Long rqId) {
        Instance example = type.newInstance();
        Util.set(example, rqId, "rqId");
        final Collection<Instance> matches = type.filterByExample("Unique", example).getInstances();
        // If several requests match, the first one is used; otherwise a new unsaved instance is
        // returned, which the caller fills and stores.
        return matches.size() >= 1 ? matches.iterator().next() : type.newInstance();
    }

    /**
     * The first argument is the user's ncesGuid, sent as the UserId header. On status 200 the
     * method returns the "requests" array; on any other status or exception it logs and returns
     * null.
     */
    private static JSONArray loadEcdRequests(String userId, String lastRequestUpdate) {
        HttpURLConnection connection = null;
        try {
            // The timestamp is appended as it is, for example "/requests?date_update=" followed by
            // a value in "yyyy-MM-dd'T'HH:mm:ss" form.
            StringBuilder url = new StringBuilder(Constants.NCES_REST_WS_URL).append("/requests?date_update=").append(lastRequestUpdate);

            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_API_TOKEN");
            connection.setRequestProperty("UserId", userId);
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.connect();
            int httpStatus = connection.getResponseCode();

            String response = null;
            JSONParser parser = new JSONParser();
            if (httpStatus == 200) {
                response = Util.getResponseBody(connection, false);
                JSONObject jsonAnswer = (JSONObject) parser.parse(response);
                return (JSONArray) jsonAnswer.get("requests");
            }
            response = Util.getResponseBody(connection, true);
            LOGGER.error("Error get files from NCES. " + response);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return null;
    }

}
