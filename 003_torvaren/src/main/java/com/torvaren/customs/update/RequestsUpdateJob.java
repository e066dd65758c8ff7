/*
 * Periodically pulls customs requests from the NCES REST service and mirrors them into local
 * Request records. run starts a background thread that calls update on each cycle. update opens
 * one Hibernate session, finds users by example and hands each to processUserRequests, which
 * fetches that user's changed requests through loadEcdRequests starting from the user's stored
 * maxRqUpdate. handleEcdRequests upserts each record via getRequestByRqId inside a per-user
 * transaction, then advances maxRqUpdate to the newest date_update seen, so the next cycle asks
 * only for later changes. The single session is shared by all users of one cycle and closed at its
 * end.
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
import java.util.Iterator;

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
	private static final long UPDATE_INTERVAL = 180000L; // 3 мин
	private static final int CONNECTION_TIMEOUT = 120000; // 2 мин

	/**
	 * Запуск джоба получения заявок в отдельном потоке
	 */
	public static void run() {

		// Each call to run starts one more polling thread, and no handle to it is returned to the
		// caller.
		new Thread(new Runnable() {
			public void run() {
				try {
					while (!Thread.currentThread().isInterrupted()) {
						// update logs and swallows its own exceptions, so a failed cycle does not
						// end the loop; only interruption or an error escaping update stops the
						// thread.
						update();
						Thread.sleep(UPDATE_INTERVAL);
					}
				} catch (InterruptedException e) {
					LOGGER.info("RequestsUpdateJob thread was interrupted", e);
					// Restores the interrupt flag, which is cleared when sleep throws
					// InterruptedException.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					LOGGER.error("Error in RequestsUpdateJob thread", e);
				}
			}
		}).start();
	}

	/**
	 * Основной метод обновления заявок
	 */
	private static void update() {
		SingleSessionContext ssc = null;
		Session session = null;
		try {
			ssc = new SingleSessionContext();
			session = ssc.createSession(null, null);
			// These static context settings are applied on every cycle, before any records are
			// loaded or stored.
			SessionContext.setJdbcBatchSize(100);
			SessionContext.setSecondLevelCacheEnabled(false);

			TypeFactory typeFactory = TypeFactory.newInstance();
			PredictableType userType = (PredictableType) typeFactory.getType("User");
			PredictableType requestType = (PredictableType) typeFactory.getType("Request");

			if (userType == null || requestType == null) {
				LOGGER.error("Could not get required types from factory");
				return;
			}

			Instance userInstanceForSearch = userType.newInstance();
			Util.set(userInstanceForSearch, "", "nick");
			Util.set(userInstanceForSearch, "", "description");
			// Every matching user is processed through the same session; a failure while handling
			// one user's requests is rolled back and logged there and does not stop the remaining
			// users.
			Collection<Instance> users = userType.filterByExample("Like", userInstanceForSearch).getInstances();

			for (Instance user : users) {
				processUserRequests(user, requestType, session);
			}
		} catch (Exception e) {
			LOGGER.error("Error during requests update", e);
		} finally {
			// закрываем сессию Hibernate
			if (session != null && session.isOpen()) {
				try {
					session.close();
				} catch (Exception e) {
					LOGGER.error("Error closing session", e);
				}
			}
		}
	}

	/**
	 * Обработка заявок для конкретного пользователя
	 */
	private static void processUserRequests(Instance user, PredictableType requestType, Session session) {
		String ncesGuid = (String) Util.get(user, "ncesGuid");
		// Users without an NCES identifier are skipped; the value is sent to NCES as the UserId
		// header.
		if (ncesGuid == null) {
			return;
		}

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String lastRequestsUpdate = (String) Util.get(user, "maxRqUpdate");
		if (lastRequestsUpdate == null) {
			// With no stored watermark the window starts at the current moment, so only requests
			// changed from now on are fetched.
			lastRequestsUpdate = df.format(new Date());
		} else {
			// The stored value has the form yyyy-MM-dd HH:mm:ss.SSSSSS; keeping its first 19
			// characters and turning the space into T gives the yyyy-MM-dd'T'HH:mm:ss form used in
			// the query. A value shorter than 19 characters throws here.
			lastRequestsUpdate = lastRequestsUpdate.substring(0, 19).replace(" ", "T");
		}

		// Получаем заявки за период
		JSONArray ecdRequests = loadEcdRequests(ncesGuid, lastRequestsUpdate);
		if (ecdRequests != null && ecdRequests.size() > 0) {

			// Обрабатываем полученные заявки
			Transaction transaction = null;
			try {
				// All records of one user and the new watermark commit or roll back together, so
				// after a failure the next cycle requests the same window again.
				transaction = session.beginTransaction();
				handleEcdRequests(ecdRequests, requestType, user, session);
				transaction.commit();
			} catch (Exception e) {
				if (transaction != null && transaction.isActive()) {
					try {
						transaction.rollback();
					} catch (Exception rollbackEx) {
						LOGGER.error("Error rolling back transaction", rollbackEx);
					}
				}
				LOGGER.error("Error processing requests for user: " + Util.get(user, "id"), e);
			}
		}
	}

	/**
	 * Метод обработки заявок, пришедших из NCES для пользователя
	 *
	 * @param ecdRequests
	 * @param requestType
	 * @param user
	 * @param session
	 */
	private static void handleEcdRequests(JSONArray ecdRequests, PredictableType requestType, Instance user, Session session) throws Exception {

		Long userId = (Long) Util.get(user, "id");
		DateFormat dateFormatFromNces = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		DateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
		// Holds the latest date_update among records handled in this call; it becomes the user's
		// new watermark.
		Date localLastRequestUpdate = null;
		String dateOfStr, dateRegStr, dateUpdateStr, dateAppStr;

		LOGGER.info("Start handling ecdRequests for user id = " + userId + ", nick = " + Util.get(user, "nick"));
		for (int i = 0; i < ecdRequests.size(); i++) {
			JSONObject ecdRequest = (JSONObject) ecdRequests.get(i);
			if (ecdRequest != null) {

				Long rqId = (Long) ecdRequest.get("id");
				// Если у заявки есть идентификатор
				if (rqId != null) {

					// Получаем локальную копию заявки
					Instance localRequest = getRequestByRqId(requestType, rqId, session);
					// getRequestByRqId returns either an existing record or a fresh instance, so
					// this branch both updates and inserts.
					if (localRequest != null) {
						Util.set(localRequest, rqId, "rqId");
						Util.set(localRequest, userId, "userId");

						try {
							dateUpdateStr = (String) ecdRequest.get("date_update");
							if (dateUpdateStr != null) {
								// A ParseException on any of these dates reaches the catch below
								// and aborts the whole batch for this user.
								Date dateUpdateFromNces = dateFormatFromNces.parse(dateUpdateStr);
								if (dateUpdateFromNces != null) {
									Util.set(localRequest, dateUpdateFromNces, "dateUpdate");
									if (localLastRequestUpdate == null || dateUpdateFromNces.after(localLastRequestUpdate)) {
										localLastRequestUpdate = dateUpdateFromNces;
									}
								}
							}

							dateOfStr = (String) ecdRequest.get("date_of");
							if (dateOfStr != null) {
								Util.set(localRequest, dateFormatFromNces.parse(dateOfStr), "dateOf");
							}

							Util.set(localRequest, ecdRequest.get("ed_type"), "type");
							Util.set(localRequest, ecdRequest.get("file_guid"), "fileGuid");
							Util.set(localRequest, ecdRequest.get("remark"), "remark");
							Util.set(localRequest, ecdRequest.get("reg_no"), "regNo");
							Util.set(localRequest, ecdRequest.get("app_no"), "appNo");

							dateRegStr = (String) ecdRequest.get("date_reg");
							if (dateRegStr != null) {
								Util.set(localRequest, dateFormatFromNces.parse(dateRegStr), "dateReg");
							}

							dateAppStr = (String) ecdRequest.get("date_app");
							if (dateAppStr != null) {
								Util.set(localRequest, dateFormatFromNces.parse(dateAppStr), "dateApp");
							}

							Util.set(localRequest, ecdRequest.get("status_id"), "statusId");
							localRequest.store();
						} catch (Exception e) {
							LOGGER.error("Error processing request with id: " + rqId, e);
							// Rethrowing makes processUserRequests roll back every record already
							// stored for this user in this call.
							throw e;
						}
					}
				}
			}
		}
		LOGGER.info("End handling ecdRequests for user id = " + userId);
		if (localLastRequestUpdate != null) {
			// Dates parsed from NCES carry whole seconds, so the six-digit fraction is written as
			// 000000, which the next cycle drops when it keeps the first 19 characters.
			Util.set(user, localDateFormat.format(localLastRequestUpdate), "maxRqUpdate");
			user.store();
		}
	}

	/**
	 * Находит заявку по rqId или создаёт новую
	 *
	 * @param type
	 * @param rqId
	 * @param session
	 * @return
	 */
	private static Instance getRequestByRqId(PredictableType type, Long rqId, Session session) {
		// With a missing argument no lookup is done: a fresh instance is returned, or null when
		// the type itself is missing.
		if (type == null || rqId == null || session == null) {
			return type != null ? type.newInstance() : null;
		}

		try {
			Instance example = type.newInstance();
			Util.set(example, rqId, "rqId");
			Collection<Instance> col = type.filterByExample("Unique", example).getInstances();
			// Only the first match of the Unique filter is used; an empty or null result yields a
			// new unsaved instance.
			return col != null && !col.isEmpty() ? col.iterator().next() : type.newInstance();
		} catch (Exception e) {
			LOGGER.error("Error getting request by rqId: " + rqId, e);
			// Throwing here, rather than returning a new instance, keeps a failed lookup from
			// creating a second record with the same rqId and makes the caller roll back.
			throw new IllegalStateException("Could not look up request by rqId: " + rqId, e);
		}
	}

	/**
	 * Загружает заявки из NCES
	 *
	 * @param userId
	 * @param lastRequestUpdate
	 * @return
	 */
	private static JSONArray loadEcdRequests(String userId, String lastRequestUpdate) {

		HttpURLConnection connection = null;
		try {
			// The window start goes into the query string; the user is identified only by the
			// UserId header set below.
			String url = Constants.NCES_REST_WS_URL + "/requests?date_update=" + lastRequestUpdate;
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Content-Type", "application/xml");
			connection.setRequestProperty("Authorization", "Bearer <NCES_API_TOKEN>");
			connection.setRequestProperty("UserId", userId);
			connection.setRequestProperty("isBTS", "true");
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			connection.connect();

			int httpStatus = connection.getResponseCode();

			if (httpStatus == 200) {
				String response = Util.getResponseBody(connection, false);
				JSONParser parser = new JSONParser();
				JSONObject jsonAnswer = (JSONObject) parser.parse(response);
				// A 200 response must be a JSON object; its requests member is returned as is and
				// is null when absent, which the caller treats as nothing to process.
				return (JSONArray) jsonAnswer.get("requests");
			} else {
				String errorResponse = Util.getResponseBody(connection, true);
				LOGGER.error("Error getting files from NCES. Status: " + httpStatus + ", Response: " + errorResponse);
			}
		} catch (Exception e) {
			LOGGER.error("Error loading ECD requests for user: " + userId, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Reached only for non-200 statuses, after the error body has been logged.
		return null;
	}
}
