/*
 * Resolves the document identifier for a preceding certificate number entered on the form, and
 * writes it into the form instance. The registration number is first matched to a stored Request.
 * When one is found, its rqId and the current user's ncesGuid are sent to the NCES service;
 * otherwise a stored procedure in a separate MySQL database is queried. The outcome is reported
 * through the session: "result" holds a JSON status of "0", changed to "2" once refDocumentID and
 * precedingCertificateNumber are set, and "errorMessage" holds text when a lookup fails or finds
 * nothing.
 */
package com.torvaren.customs.activity;

import by.zenvilio.rest.service.NcesService;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class LoadIdentificator implements Activity {

	private static final Logger log = Logger
			.getLogger(LoadIdentificator.class);

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		// A message from an earlier call is dropped, so only this lookup's failure is shown.
		ctx.removeSessionObject("errorMessage");
		Session hibernateSession = (Session) request.getSession()
				.getAttribute("hibernate_session");
		// The Hibernate session is cleared before the Request lookup, which detaches anything it
		// still held.
		hibernateSession.clear();

		Instance user = ((Form) request.getSession().getAttribute("_user"))
				.getInstance();
		String ncesGuid = (String) Util.get(user, "ncesGuid");
		Form form = (Form) ctx.getSessionObject("_form");
		Instance in = form.getInstance();
		// идентификатор документа
		String precedingCertificateNumber = (String) param
				.get("precedingCertificateNumber");
		JSONObject result = new JSONObject();
		result.getValue().put("status", new JSONString("0"));

		ctx.putSessionObject("result", result);
		// A null or empty number leaves the status at "0" and the form unchanged.
		if (precedingCertificateNumber != null
				&& !precedingCertificateNumber.equals("")) {
			String docGuid = null;
			Long rqId = getRqId(ctx, precedingCertificateNumber);
			// The NCES path is taken only when a Request exists, and the database path only when
			// none does. A failed NCES call therefore does not fall back to the database.
			if (rqId != null) {
				docGuid = getNCESDocGuid(ctx, ncesGuid, rqId);
			} else {
				try {
					docGuid = geteClientDocGuid(precedingCertificateNumber);
				} catch (Exception e) {
					ctx.putSessionObject("errorMessage",
							"Ошибка при получении идентификатора документа");
					log.error("eClient document lookup failed ", e);
				}
			}
			// The status is changed on the same JSONObject already put into the session. The form
			// is changed only when a guid was found.
			if (docGuid != null) {
				Util.set(in, docGuid, "refDocumentID");
				Util.set(in, precedingCertificateNumber,
						"precedingCertificateNumber");
				result.getValue().put("status", new JSONString("2"));
			}
		}
	}

	/**
	 * получает идентификатор документа из веб сервиса NCES по id запроса.
	 */
	private String getNCESDocGuid(Context ctx, String userNcesGuid, Long rqId) {
		// Returns doc_guid from the service response. A null response sets the not-found message
		// and an exception sets the no-connection message; in both cases null is returned.
		String docGuid = null;
		try {
			org.json.simple.JSONObject request = NcesService.loadEcdRequest(rqId, userNcesGuid);
			if (request != null) {
				return (String) request.get("doc_guid");
			} else {
				ctx
						.putSessionObject(
								"errorMessage",
								"Идентификатор не найден. Проверьте корректность внесенных сведений и повторите запрос.");
			}

		} catch (Exception e) {
			ctx.putSessionObject("errorMessage",
					"Нет связи с сервером НЦЭУ");
			log.error("no connection to NCES ",e);
		}

		return docGuid;
	}

	private String geteClientDocGuid(String precedingCertificateNumber)
			throws Exception {
		// The connection uses fixed credentials and WIN1251 encoding. The URL comes from the
		// system property customs.eclient.url, with a built-in default.
		Class.forName("com.mysql.jdbc.Driver");
		Properties connectionProperties = new Properties();
		connectionProperties.put("user", "db_user");
		connectionProperties.put("password", "<DB_PASSWORD>");
		connectionProperties.put("encoding", "WIN1251");
		connectionProperties.put("noAccessToProcedureBodies", "true");
		Connection con = null;
		CallableStatement state = null;
		ResultSet rs = null;
		String resultDocId = null;
		try {
			con = DriverManager.getConnection(
					System.getProperty("customs.eclient.url", "jdbc:mysql://localhost:3306/nased"),
					connectionProperties);
			// The connection is closed in finally, and a failure while closing is only printed.
			con.setAutoCommit(false);
			state = con.prepareCall("{ call getDocguid(?) }");
			state.setString(1, precedingCertificateNumber);
			boolean hasResults = state.execute();

			// When the call returns no result set, the result stays null.
			if (hasResults) {
				rs = state.getResultSet();
				// If the procedure returns several rows, the last row's rq_docguid wins. Errors
				// are passed on to the caller.
				while (rs.next()) {
					resultDocId = rs.getString("rq_docguid");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultDocId;
	}

	/**
	 * получаем id запроса по регистрационному номеру
	 */
	private Long getRqId(Context ctx, String precedingCertificateNumber) {
		// Finds Requests whose regNo equals the number through the RegNum filter. With several
		// matches the last rqId wins, and a failing query is printed and yields null.
		Long rqId = null;
		TypeFactory fac = ctx.getTypeFactory();
		PredictableType type = (PredictableType) fac.getType("Request");
		Instance ex = type.newInstance();
		Util.set(ex, precedingCertificateNumber, "regNo");
		try {
			Collection<Instance> col = type.filterByExample("RegNum", ex)
					.getInstances();
			if (col.size() != 0) {
				for (Instance inst : col) {
					rqId = (Long) Util.get(inst, "rqId");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rqId;
	}
}
