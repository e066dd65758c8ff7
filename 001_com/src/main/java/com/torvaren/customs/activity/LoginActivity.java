/*
 * Handles a login request by matching the submitted nick and MD5-hashed password against stored
 * User records. For a matched non-admin user it may also authorize remotely through NcesService,
 * falling back to a stored procedure on a MySQL database when that gives no error code. Later
 * checks (blocked flag, own identifier setting, client version) can each overwrite the response
 * state and message, so the last failing check decides the message. The result is written as JSON
 * inside an XML CDATA element, together with the session id. A Form holding the user stays in the
 * session only when the final state is LOGIN_OK.
 */
package com.torvaren.customs.activity;

import by.zenvilio.rest.service.NcesService;

import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.util.MD5;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Constants;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.sdicons.json.model.JSONInteger;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;

import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class LoginActivity implements Activity {

	private static Logger log = Logger.getLogger(LoginActivity.class);
	
	/**
	 * State codes written to the JSON "state" field; only LOGIN_OK leaves the user in the session.
	 */
	private static BigInteger LOGIN_OK = new BigInteger("0");
	
	private static BigInteger BAD_DATA = new BigInteger("3");
	/**
	 * Sent only for remote error code 5, so the client can tell the contract case apart from other
	 * failures.
	 */
	private static BigInteger BAD_DATA_4 = new BigInteger("4");
	
	/**
	 * Compared with the value of the OWN_IDENTIFICATOR setting in the database-setting check
	 * inside process.
	 */
	private static final String IDENTIFICATOR = "dd3a6d0a-ad85-4761-bb42-ca8d8484f803";
	
	private static final String EXPIRED_CONTRACT_MESSAGE = 
		"Уважаемый пользователь КПП «е-Декларант»! В связи с отсутствием " +
		"действующего договора на использование данного программного продукт" +
		"а доступ к нему запрещен. Для заключения договора обратитесь в " +
		"отдел организации продаж РУП \"Пример\" по " +
		" телефону +000 00 000 00 00 или электронной почте sales@vendor.example";
	
	private static final String UNAVAIABLE_NCES_SERVICES = "Уважаемый " +
			"пользователь, на данный момент веб-сервис Национального " +
			"центра электронных услуг недоступен. Приносим свои извинения и " +
			"просим повторить попытку входа чуть позже.";
	
	private static final String INVALID_USER_CREDENTIAL = "Указан " +
			"неверный логин или пароль. Убедитесь в корректности данных и " +
			"повторите попытку входа.";
	
	private static final String USER_IS_BLOCKED = "Уважаемый пользователь, учетная " +
			"запись, под которой осуществляется попытка входа - заблокирована. " +
			"Обратитесь в службу технической поддержки за уточнением данных +000 00 0000000";
	
	private static final String COMMON_ERROR = "К сожалению возникла непредвиденная ситуация. " +
		"Попробуйте повторить запрос. Если ошибка повторится попробуйте перезапустить программу " +
		"или обратиться в техническую поддержку";
	
	/**
	 * The _ECLIENT messages are used only when process falls back to authorizeFromEclient.
	 */
	private static final String EXPIRED_CONTRACT_MESSAGE_ECLIENT = 
		"Уважаемый пользователь КПП «е-Декларант»! Доступ к программному " +
		"продукту запрещен в связи с отсутствием действующего договора на " +
		"использование данного программного продукта . Для заключения договора " +
		"обратитесь в отдел организации продаж РУП \"Пример\" по " +
		" телефону +000 00 000 00 00 или электронной почте sales@vendor.example";
	
	private static final String INVALID_USER_CREDENTIAL_ECLIENT = "Введен неверный логин " +
		"или пароль. Убедитесь в корректности данных и повторите попытку входа";
	
	private static final String USER_IS_BLOCKED_ECLIENT = " Уважаемый пользователь, учетная " +
		"запись, под которой осуществляется попытка входа - заблокирована. " +
		"Обратитесь в службу технической поддержки за уточнением данных +000 00 0000000";
	
	private static final String COMMON_ERROR_ECLIENT = "Возникла непредвиденная ситуация. " +
		"Попробуйте повторить запрос. Если ошибка повторится попробуйте перезапустить программу " +
		"или обратиться в техническую поддержку";
	
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		JSONObject obj = new JSONObject();
		
		String version = param.getParameterValue("version");
		String versionInner = param.getParameterValue("versionInner");
		
		// A non-empty versionInner takes precedence over version for the final version check.
		if (!StringUtil.isNullOrEmpty(versionInner)) {
			version = versionInner;
		}
		
		TypeFactory fac = ctx.getTypeFactory();
		
		ctx.init();
		// The factory is stored after ctx.init(), so the session entry survives that call.
		ctx.putSessionObject("_type_factory", fac);
		
		Type user = fac.getType("User");
		Instance curr = user.newInstance();
		
		Form form = new Form(user, curr);
		
		// обновляем форму из запроса
		form.update(param);
		
		ctx.getSession().setAttribute("login", Util.get(curr, "nick"));
		// The session keeps the password as entered, before it is hashed below; the remote checks
		// read it back from here and receive it unhashed.
		ctx.getSession().setAttribute("password", Util.get(curr, "password"));
		
		//обновляем пароль
		Util.set(curr, MD5.digest((String)Util.get(curr, "password")), "password");
		
		Instance ret = null;
		
		// The example instance carries the nick and the hashed password. Exactly one match is
		// required; zero or several matches leave ret null and give the wrong-credentials reply.
		Collection<Instance> constUsers = ((PredictableType) fac.getType("User")).filterByExample(curr).getInstances();
		if (constUsers.size() == 1) {
			ret = constUsers.iterator().next();
		}
		
		if (ret != null) {
			
			// Starts as success; every later failing check overwrites state and message.
			obj.getValue().put("state", new JSONInteger(LOGIN_OK));
			setBuild(ctx, request);
			
			String login = (String)ctx.getSession().getAttribute("login");
			String password = (String)ctx.getSession().getAttribute("password");
			
			// готовим сессию для редиректа
			request.getSession().setAttribute("_user", form);
			
			// установка настроек программы
			setAppSettings(ctx, ret, request);
			
			if (!"admin".equals(login)) {
					// Remote authorization is skipped when either UNP check passes.
					if (!Util.isServiceAvailableByUNP(request, "-191307470-") && !Util.isServiceAvailableByUNP(request, "-101561144-")) {
						org.json.simple.JSONObject authorizeResponse = NcesService.authorize(login, password);
						
						Long errId = null;
						// errId stays null when the remote call returns nothing or has no errId,
						// which triggers the fallback lookup.
						if (authorizeResponse != null) {
							errId = (Long) authorizeResponse.get("errId");
						}
						
						if (errId == null) {
							// Fallback codes map as follows: null and unknown non-zero codes give
							// the common error, and 1, 2 and 3 each pick a message. A 0 leaves
							// state LOGIN_OK.
							errId = this.authorizeFromEclient(login, password);
							if (errId == null) {
								obj.getValue().put("state", new JSONInteger(BAD_DATA));
								obj.getValue().put("message", new JSONString(COMMON_ERROR_ECLIENT));
							} else if (errId.longValue() == 1) {
								obj.getValue().put("state", new JSONInteger(BAD_DATA));
								obj.getValue().put("message", new JSONString(INVALID_USER_CREDENTIAL_ECLIENT));
							} else if (errId.longValue() == 2) {
								obj.getValue().put("state", new JSONInteger(BAD_DATA));
								obj.getValue().put("message", new JSONString(UNAVAIABLE_NCES_SERVICES));
							} else if (errId.longValue() == 3) {
								obj.getValue().put("state", new JSONInteger(BAD_DATA));
								obj.getValue().put("message", new JSONString(USER_IS_BLOCKED_ECLIENT));
							} else if (errId.longValue() != 0) {
								obj.getValue().put("state", new JSONInteger(BAD_DATA));
								obj.getValue().put("message", new JSONString(COMMON_ERROR_ECLIENT));
							}
						} else if (errId.longValue() == 0) {
							// Setting nces user guid
							Util.set(ret, ((org.json.simple.JSONObject) authorizeResponse.get("auth")).get("cs_CARRIERID"), "ncesGuid");
							ret.store();
							
							log.info("successfull get nces user guid");
						} else if (errId.longValue() == 5) {
							//errId == 5 - Нет авторизации (контракт)
							
							obj.getValue().put("state", new JSONInteger(BAD_DATA_4));
							obj.getValue().put("message", new JSONString(EXPIRED_CONTRACT_MESSAGE));
						} else if (errId.longValue() == 1) {
							//errId == 1 - нет такого пользователя
							
							obj.getValue().put("state", new JSONInteger(BAD_DATA));
							obj.getValue().put("message", new JSONString(INVALID_USER_CREDENTIAL));
						} else if (errId.longValue() != 0) {
							obj.getValue().put("state", new JSONInteger(BAD_DATA));
							obj.getValue().put("message", new JSONString(COMMON_ERROR));
						}
					}
			}
			
			// The same Form object was put in the session as "_user", so the session now holds the
			// stored record instead of the search example.
			form.setInstance(ret);
			
			// A null isBlocked counts as not blocked.
			if (Util.get(ret, "isBlocked") != null) {
				boolean isBlocked = (Boolean) Util.get(ret, "isBlocked");
				
				if (isBlocked) {
					obj.getValue().put("state", new JSONInteger(BAD_DATA));
					obj.getValue().put("message", new JSONString("Ваш аккаунт заблокирован, обратитесь к администратору на предприятии"));
				}
			}
			
			if (Util.isAvailableOlyForBTS(request)) {
				PredictableType type = (PredictableType)fac.getType("SettingsValue");
				
				Instance val = type.newInstance();
				Util.set(val, "OWN_IDENTIFICATOR", "name");
				
				Collection<Instance> constSettings = type.filterByExample("UserName", val).getInstances();
				// If no OWN_IDENTIFICATOR setting exists, next() throws and the exception leaves
				// process.
				Instance settings = constSettings.iterator().next();
				
				String ownIdentificator = (String) Util.get(settings, "value");
				
				if (!IDENTIFICATOR.equals(ownIdentificator)) {
					obj.getValue().put("state", new JSONInteger(BAD_DATA));
					obj.getValue().put("message", new JSONString("Требуется проверка настроек подключения к базе данных, " +
							"обратитесь к администратору системы на Вашем предприятии"));
				}
			}
		} else {
			obj.getValue().put("state", new JSONInteger(BAD_DATA));
			obj.getValue().put("message", new JSONString("Неверный пользователь\\пароль"));
		}
		
		// Runs last, so a version failure replaces any earlier message. For example, "1.9" fails
		// the prefix test, and a "2."-prefixed value not in ALLOWED_CLIENT_VERSIONS fails the list
		// test.
		if (version == null || !version.startsWith("2.")) {
			obj.getValue().put("state", new JSONInteger(BAD_DATA));
			obj.getValue().put("message", new JSONString("Клиентская часть должна быть версии 2.32." +
					" Установлена версия: " + version));
		} else {
			if (!Arrays.asList(Constants.ALLOWED_CLIENT_VERSIONS).contains(version)) {
				obj.getValue().put("state", new JSONInteger(BAD_DATA));
				obj.getValue().put("message", new JSONString("Требуется обновить клиентскую часть до версии 2.32. Установлена версия: " + version));
			}
		}
		
		// Every path has set "state" by now, so the cast and lookup always find a value.
		if (!LOGIN_OK.equals(((JSONInteger) obj.getValue().get("state")).getValue())) {
			request.getSession().removeAttribute("_user");
		}
		// The session id is returned even on failure.
		obj.getValue().put("jsessionid", new JSONString(request.getSession().getId()));
		
		response.setHeader("Content-type", "text//xml; charset=\"utf-8\"");

		response.setContentType("application/xml");

		response.setCharacterEncoding("UTF-8");

		OutputStreamWriter wr = new OutputStreamWriter(
				response.getOutputStream(), "UTF-8");

		try {

			// Compact JSON is wrapped in CDATA so JSON characters need no XML escaping.
			wr.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<json><![CDATA[" + obj.render(false) + "]]></json>");
			wr.flush();

		} finally {
			if (wr != null) wr.close();
		}
		
	}
	
	/**
	 * Puts the first ACDBuild record into the session as "_build_". With no records the attribute
	 * is left untouched.
	 */
	private void setBuild(Context ctx, HttpServletRequest request) {
		TypeFactory fac = ctx.getTypeFactory();
		
		Type type = fac.getType("ACDBuild");
		Instance in = type.newInstance();
		PredictableType pt = (PredictableType) type;
		
		// A page size of 1 limits the query to one row, the only one used.
		pt.setPageSize(1);
		Collection<Instance> col = pt.filterByExample("One", in).getInstances();
		if (col.size() > 0) {
			Instance build = col.iterator().next();
			Form bf = new Form(type, build);
			request.getSession().setAttribute("_build_", bf);	
		}
		
	}
	
	private void setAppSettings(Context ctx, Instance user, HttpServletRequest request) {
		// Applies per-user program settings through SetSettings; it runs before the remote checks,
		// even if a later check rejects the login.
		SetSettings.set(ctx.getTypeFactory(), user, request);
	}
	
	// Returns 0 on success, 1 if no result set, 2 if registration date has passed,
	// 3 if the user is blocked, null if the user is not found or on error
	private Long authorizeFromEclient(String login, String password) {
		// Captured once so the registration-date check compares against the moment the call
		// started.
		Date currentDate = new Date();
		
		Connection con = null;
		try {
		    Class.forName("com.mysql.jdbc.Driver");
			
		    Properties connectionProperties = new Properties();		
			connectionProperties.put ("user", "db_user");
			connectionProperties.put ("password", "<DB_PASSWORD>");
			connectionProperties.put ("encoding", "WIN1251");
			connectionProperties.put ("noAccessToProcedureBodies", "true");
			
		    // The URL comes from the customs.eclient.url system property, with a local MySQL
		    // default.
		    con = DriverManager.getConnection(
		    	System.getProperty("customs.eclient.url", "jdbc:mysql://localhost:3306/nased"),
		    	connectionProperties);
	    
		    
			con.setAutoCommit(false);
			// Receives the login and the unhashed password, as stored in the session.
			CallableStatement st = con.prepareCall("{ call getCountUsers(?,?) }");
			st.setString(1, login);
			st.setString(2, password);
			// execute() returns true only when the first result is a result set; otherwise the
			// method returns 1.
			boolean res = st.execute();
			
			if (res) {
			    ResultSet rs = st.getResultSet();
			    if (rs.next()) {
			    	// Column 1 is a yyyy-MM-dd date; any date before the current moment gives 2. A
			    	// parse failure is printed and the method goes on to the blocked check.
			    	String dateRegStr = rs.getString(1);
			    	if (dateRegStr != null) {
				    	try {
				    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				    		Date dateReg = formatter.parse(dateRegStr);
				    		
				    		if (dateReg.before(currentDate)) {
				    			return 2L;
				    		}
				    	} catch (Exception ex) {
				    		ex.printStackTrace();
				    	}
			    	}
			    	
			    	// Column 2 equal to "1" gives 3. A null there throws inside the try, so the
			    	// outer catch returns null.
			    	String blocked = rs.getString(2);
			    	
			    	if (blocked.equals("1")) {
			    		return 3L;
			    	}
			    } else {
			    	return null;
			    }
			} else {
				return 1L;
			}
		} catch (Exception e) {
			// Any driver, connection or statement exception gives null, which process reports as
			// the common error.
			e.printStackTrace();
			return null;
		} finally {
		    try {
				// The connection is closed on every path, including the early returns.
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}		
		
		// Reached only when a row exists, its date has not passed and the user is not blocked.
		return 0L;
	}
}
