/*
 * Every three minutes, a background thread pulls request records changed since each user's last
 * sync from a remote JSON service and writes them as local "Request" instances. run starts the
 * thread, which calls update and then sleeps. update opens one session, selects users through an
 * example filter, and for each user with an ncesGuid calls loadEcdRequests with the stored
 * maxRqUpdate as date_update. handleEcdRequests then upserts each record, using getRequestByRqId
 * to find the Request, and advances the user's maxRqUpdate, all in one transaction per user. A
 * failure rolls back that user's transaction and ends the pass, and the loop retries on the next
 * cycle.
 */
package com.torvaren.customs.update;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.util.Util;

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
  private static Logger LOGGER = Logger.getLogger(RequestsUpdateJob.class);

  public static void run() {
    new Thread() {
      public void run() {
        // The loop ends only when the sleep is interrupted; an exception from update is printed
        // and the next pass still follows the pause.
        while (true) {
          try {
            update();
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            // The 180000 ms pause (three minutes) starts after a pass ends, so passes never
            // overlap.
            Thread.sleep(180000);
          } catch (InterruptedException e) {
            break;
          }
        }
      } 
    }.start();
  }

  @SuppressWarnings("unchecked")
  private static void update() throws Exception {
    SingleSessionContext ctx = new SingleSessionContext();

    Session session = ctx.createSession(null, null);
    try {
    
    // These change the settings of the factory held by SessionContext, not of this session alone.
    SessionContext.getSessionFactory().getSettings().setJdbcBatchSize(100);
    SessionContext.getSessionFactory().getSettings().setSecondLevelCacheEnabled(false);
    
    TypeFactory factory = TypeFactory.newInstance();

    PredictableType userType = (PredictableType) factory.getType("User");
    PredictableType requestType = (PredictableType) factory.getType("Request");

    Instance userInstanceForSearch = userType.newInstance();

    Util.set(userInstanceForSearch, "", "nick");
    Util.set(userInstanceForSearch, "", "description");

    Collection<Instance> users = userType.filterByExample("Like", userInstanceForSearch).getInstances();

    for (Instance user : users) {
      String ncesGuid = (String) Util.get(user, "ncesGuid");
      // Users without a guid are skipped; the guid is sent as the UserId header.
      if(ncesGuid == null) continue;

      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      String lastRequestsUpdate = (String) Util.get(user, "maxRqUpdate");
      // With no stored value the current time is sent; otherwise the value written by
      // handleEcdRequests in "yyyy-MM-dd HH:mm:ss.SSSSSS" is cut to 19 characters and its space
      // becomes 'T', giving "yyyy-MM-dd'T'HH:mm:ss".
      if(lastRequestsUpdate == null) {
        lastRequestsUpdate = dateFormat.format(new Date());
      } else {
        // stored timestamp to the service's date format
        lastRequestsUpdate = lastRequestsUpdate.substring(0,19).replace(" ", "T");
      }
      JSONArray ecdRequests = loadEcdRequests(ncesGuid, lastRequestsUpdate);
      // null means the call failed, so the user is skipped with no transaction; an empty array
      // commits a transaction that changed nothing.
      if(ecdRequests!=null){
        Transaction transaction = session.beginTransaction();
        try {
          handleEcdRequests(ecdRequests, requestType, user);

          if (transaction.isActive()) {
            transaction.commit();
          }
        } catch (Exception e) {
          if (transaction.isActive()) {
            transaction.rollback();
          }
          // Rethrowing ends the loop over users, so later users wait for the next pass.
          throw e;
        }
      }
    }
    } finally {
      session.close();
    }
  }

  /**
   * Takes the records in array order, copies each JSON field onto its Request and stores it, then
   * stores the user's new high-water mark.
   */
  private static void handleEcdRequests(JSONArray ecdRequests, PredictableType requestType, Instance user) throws Exception {
    Long userId = (Long) Util.get(user, "id");

    DateFormat dateFormatFromNces = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    DateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");

    // Latest date_update seen; if it stays null, maxRqUpdate is left as it was and the same window
    // is asked for again.
    Date localLastRequestUpdate = null;

    if (ecdRequests.size() > 0) {
      LOGGER.info("start handle ecdRequests to user with id = " + Util.get(user, "id") + ", nick = " + Util.get(user, "nick"));
      for (int i = 0; i < ecdRequests.size(); i++) {
        JSONObject ecdRequest = (JSONObject) ecdRequests.get(i);

        Long rqId = (Long) ecdRequest.get("id");

        Instance localRequest = getRequestByRqId(requestType, rqId);

        Util.set(localRequest, rqId, "rqId");
        Util.set(localRequest, userId, "userId");

        // A text that does not match the pattern throws ParseException, which rolls back the
        // user's whole transaction.
        Date dateUpdateFromNces = dateFormatFromNces.parse((String) ecdRequest.get("date_update"));

        if (dateUpdateFromNces != null) {
          Util.set(localRequest, dateUpdateFromNces, "dateUpdate");

          if (localLastRequestUpdate == null || dateUpdateFromNces.after(localLastRequestUpdate)) {
            localLastRequestUpdate = dateUpdateFromNces;
          }
        }

        if (ecdRequest.get("date_of") != null) {
          Util.set(localRequest, dateFormatFromNces.parseObject((String) ecdRequest.get("date_of")), "dateOf");
        }

        // A key absent from the record gives null from get.
        Util.set(localRequest, ecdRequest.get("ed_type"), "type");
        Util.set(localRequest, ecdRequest.get("file_guid"), "fileGuid");
        Util.set(localRequest, ecdRequest.get("remark"), "remark");
        Util.set(localRequest, ecdRequest.get("reg_no"), "regNo");
        Util.set(localRequest, ecdRequest.get("app_no"), "appNo");

        if (ecdRequest.get("date_reg") != null) {
          Util.set(localRequest, dateFormatFromNces.parse((String) ecdRequest.get("date_reg")), "dateReg");
        }

        if (ecdRequest.get("date_app") != null) {
          Util.set(localRequest, dateFormatFromNces.parse((String) ecdRequest.get("date_app")), "dateApp");
        }

        Util.set(localRequest, ecdRequest.get("status_id"), "statusId");
        localRequest.store();
      }
      LOGGER.info("end handle ecdRequests to user with id = " + Util.get(user, "id") + ", nick = " + Util.get(user, "nick"));
    }

    if (localLastRequestUpdate != null) {
      // Parsed dates carry zero milliseconds, so "SSSSSS" prints "000000"; update later drops that
      // fraction again.
      Util.set(user, localDateFormat.format(localLastRequestUpdate), "maxRqUpdate");
      user.store();
    }
  }

  /**
   * Finds the Request with this rqId through the "Unique" filter, or returns a fresh instance, so
   * a repeated record updates the stored one rather than adding another.
   */
  private static Instance getRequestByRqId(PredictableType type, Long rqId) {
    Instance ex = type.newInstance();
    Util.set(ex, rqId, "rqId");
    Collection<Instance> col = type.filterByExample("Unique", ex).getInstances();

    return col.size() >= 1 ? col.iterator().next() : type.newInstance();
  }

  /**
   * The first argument is the user's guid, not the local id. Returns the body's "requests" array
   * on status 200, and null on any other status or exception, after logging it.
   */
  private static JSONArray loadEcdRequests(String userId, String lastRequestUpdate) {
    HttpURLConnection connection = null;
    try {
      StringBuilder url = new StringBuilder("http://apimgw.zenvilio.by:8277/ServiceISZL/ecd/v1")
          .append("/requests?date_update=")
          .append(lastRequestUpdate);

      connection = (HttpURLConnection) new URL(url.toString()).openConnection();

      connection.setRequestProperty("Content-Type", "application/xml");
      connection.setRequestProperty("Authorization", "Bearer YOUR_ACCESS_TOKEN");
      connection.setRequestProperty("UserId", userId);
      connection.setRequestProperty("isBTS", "true");

      connection.setRequestMethod("GET");
      // Connecting and reading may each wait up to 120 s, which can lengthen a pass per user.
      connection.setConnectTimeout(1000 * 120);
      connection.setReadTimeout(1000 * 120);

      connection.connect();

      int httpStatus = connection.getResponseCode();

      String response = null;

      JSONParser parser = new JSONParser();
      if (httpStatus == 200) {
        response = Util.getResponseBody(connection, false);
        JSONObject jsonAnswer = (JSONObject) parser.parse(response);

        // A body without "requests" also yields null, which update treats like a failed call.
        JSONArray requests = (JSONArray) jsonAnswer.get("requests");

        return requests;
      } else {
        response = Util.getResponseBody(connection, true);
        LOGGER.error("Error get files from NCES. " + response);

        return null;
      }
    } catch (Exception e) {
      LOGGER.error(e);
      return null;
    }
  }
}
