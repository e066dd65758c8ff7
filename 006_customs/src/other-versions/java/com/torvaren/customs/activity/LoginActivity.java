/*
 * Handles a login request by matching the submitted nick and MD5-hashed password against stored
 * User instances, then answering with a JSON state wrapped in XML. process builds an example user
 * from the request and requires exactly one match. It then fills the session through setBuild and
 * setAppSettings. For non-admin logins it may ask a remote service, and if that call throws, it
 * falls back to a MySQL stored procedure. It then checks the blocked flag, an identifier setting,
 * the contract and the client version, and the last failing check decides the reply.
 */
package com.torvaren.customs.activity;

import by.zenvilio.ecd.service.AuthorizeIn;
import by.zenvilio.ecd.service.AuthorizeOut;
import by.zenvilio.softbox.service.SoftBoxServiceProxy;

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

/**
 * The class is implementation of activity to login passing User credentials and fill session with objects
 * that are needed for this user.
 */
public class LoginActivity implements Activity {

    /**
     * logger to fix critical events
     */
    private static Logger log = Logger.getLogger(LoginActivity.class);

    /**Login state codes*/
    private static BigInteger LOGIN_OK = new BigInteger("0");
    /**
     * Failure state code 3, written for bad credentials, remote errors, blocked accounts, a
     * settings mismatch and client-version problems; the client reads it from the "state" key next
     * to a "message".
     */
    private static BigInteger BAD_DATA = new BigInteger("3");
    /**
     * Failure state code 4, used for remote error 5 and for the expired-contract check.
     */
    private static BigInteger BAD_DATA_4 = new BigInteger("4");

    /**
     * Expected value of the OWN_IDENTIFICATOR setting; when the BTS-only check runs, any other
     * stored value rejects the login.
     */
    private static final String IDENTIFICATOR = "dd3a6d0a-ad85-4761-bb42-ca8d8484f803";

    private static final String EXPIRED_CONTRACT_MESSAGE =
			"Уважаемый пользователь КПП «е-Декларант»! В связи с отсутствием действующего договора на использование данного " +
			"программного продукта доступ к нему запрещен. Для заключения договора обратитесь в отдел организации продаж РУП \"Пример-Софт\" " +
			"по  телефону +000 00 000 00 00 или электронной почте sales@vendor.example";

	private static final String UNAVAIABLE_NCES_SERVICES =
			"Уважаемый пользователь, на данный момент веб-сервис Национального центра электронных услуг недоступен. " +
			"Приносим свои извинения и просим повторить попытку входа чуть позже.";

	private static final String INVALID_USER_CREDENTIAL =
			"Указан неверный логин или пароль. Убедитесь в корректности данных и повторите попытку входа.";

	private static final String USER_IS_BLOCKED =
			"Уважаемый пользователь, учетная запись, под которой осуществляется попытка входа - заблокирована. " +
			"Обратитесь в службу технической поддержки за уточнением данных +000 00 0000000";


	private static final String COMMON_ERROR =
			"К сожалению возникла непредвиденная ситуация. Попробуйте повторить запрос." +
			" Если ошибка повторится попробуйте перезапустить программу или обратиться в техническую поддержку";

    private static final String EXPIRED_CONTRACT_MESSAGE_ECLIENT =
			"Уважаемый пользователь КПП «е-Декларант»! Доступ к программному продукту запрещен в связи с " +
			"отсутствием действующего договора на использование данного программного продукта " +
			". Для заключения договора обратитесь в отдел организации продаж РУП \"Пример-Софт\" " +
			"по  телефону +000 00 000 00 00 или электронной почте sales@vendor.example";

	private static final String INVALID_USER_CREDENTIAL_ECLIENT =
			"Введен неверный логин или пароль. Убедитесь в корректности данных и повторите попытку входа";

	private static final String USER_IS_BLOCKED_ECLIENT =
			" Уважаемый пользователь, учетная запись, под которой осуществляется попытка входа - заблокирована. " +
			"Обратитесь в службу технической поддержки за уточнением данных +000 00 0000000";


	private static final String COMMON_ERROR_ECLIENT =
			"Возникла непредвиденная ситуация. Попробуйте повторить запрос. Если ошибка повторится" +
			" попробуйте перезапустить программу или обратиться в техническую поддержку";

    /**
     * The method processes request. It passes the User objects and params to activity, search and filter them to get
     * right one. In the end the method fill xml data.
     * @param ctx {@link Context}
     * @param mapping {@link ActionMapping}
     * @param request {@link HttpServletRequest} to access session
     * @param response {@link HttpServletResponse} to write the response
     * @param param {@link Parameters} to filter objects
     */
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,Parameters param) throws Exception {
        // Response body; each check writes "state" and "message" under the same keys, so a later
        // failing check replaces what an earlier one wrote.
        JSONObject obj = new JSONObject();
        //get version
        String version = param.getParameterValue("version");
        // A non-empty versionInner wins over version; for example, version "2.20" with
        // versionInner "2.24" makes the checks below see "2.24".
        String versionInner = param.getParameterValue("versionInner");
        if(!StringUtil.isNullOrEmpty(versionInner)){
            version = versionInner;
        }
        TypeFactory fac = ctx.getTypeFactory();
        ctx.init();
        // The type factory goes into the session under _type_factory for later requests.
        ctx.putSessionObject("_type_factory",fac);
        Type user = fac.getType("User");
        Instance curr = user.newInstance();
        // The form copies request parameters onto a fresh User instance, which then serves as a
        // query-by-example.
        Form f = new Form(user,curr);
        f.update(param);
        ctx.getSession().setAttribute("login",Util.get(curr,"nick"));
        ctx.getSession().setAttribute("password", Util.get(curr,"password"));
        // Replaces the password field with its MD5 digest, so the example matches rows that store
        // the digest; Util.set takes the field name last.
        Util.set(curr, MD5.digest((String)Util.get(curr, "password")), "password");
        Instance registerUser = null;
        // Only a single match counts; zero or several matches leave registerUser null and end in
        // the wrong-user message of the else branch.
        Collection<Instance> users = ((PredictableType)fac.getType("User")).filterByExample(curr).getInstances();
        if(users.size() == 1){
            registerUser = users.iterator().next();
        }
        if (registerUser != null) {
            obj.getValue().put("state", new JSONInteger(LOGIN_OK));
            // Must run before _build_ is read, because setBuild is what stores the build form in
            // the session, and it stores one only when an ACDBuild row exists.
            setBuild(ctx,request);
            String login = (String) ctx.getSession().getAttribute("login");
            String password = (String) ctx.getSession().getAttribute("password");
            Form build = (Form)request.getSession().getAttribute("_build_");
            String servVersionMajorMinor = build.getStaticText("codeBuildMajor") + "." + build.getStaticText("codeBuildMinor") + "." + build.getStaticText("dataBuildMajor") + "." + build.getStaticText("dataBuildMinor");
            int servVersion = Integer.parseInt(build.getStaticText("codeBuildMinor"));
            request.getSession().setAttribute("_user",f);
            setAppSettings(ctx,registerUser,request);
            // Remote authorization is skipped for the admin login and whenever
            // Util.isServiceAvailableByUNP returns true for this argument.
            if ((!"admin".equals(login)) && (!Util.isServiceAvailableByUNP(request, "-191307470-"))) {
                // Null means the service call threw; only then is the database fallback tried, and
                // its codes have their own mapping below.
                Long errId = authorizeFromNces(registerUser, login, password);
                if (errId == null) {
                    errId = authorizeFromEclient(registerUser, login, password);
                    if (errId == null) {
                        // The fallback also threw or found no row, so the general error message is
                        // used.
                        obj.getValue().put("state", new JSONInteger(BAD_DATA));
                        obj.getValue().put("message", new JSONString("Возникла непредвиденная ситуация. Попробуйте повторить запрос. Если ошибка повторится попробуйте перезапустить программу или обратиться в техническую поддержку"));
                    } else if (errId == 1) {
                        // Fallback code 1, meaning the procedure gave no result set, is reported
                        // as invalid credentials.
                        obj.getValue().put("state", new JSONInteger(BAD_DATA));
                        obj.getValue().put("message", new JSONString("Введен неверный логин или пароль. Убедитесь в корректности данных и повторите попытку входа"));
                    } else if (errId == 2) {
                        // Fallback code 2 means the registration date was before now; it gets the
                        // contract message but with state 3, unlike the state 4 used for the other
                        // contract cases.
                        obj.getValue().put("state", new JSONInteger(BAD_DATA));
                        obj.getValue().put("message", new JSONString("Уважаемый пользователь КПП «е-Декларант»! Доступ к программному продукту запрещен в связи с отсутствием действующего договора на использование данного программного продукта . Для заключения договора обратитесь в отдел организации продаж РУП \"Пример-Софт\" по  телефону +000 00 000 00 00 или электронной почте sales@vendor.example"));
                    } else if (errId == 3) {
                        // Fallback code 3 means the second column was "1", so the blocked-account
                        // message is used.
                        obj.getValue().put("state", new JSONInteger(BAD_DATA));
                        obj.getValue().put("message", new JSONString(" Уважаемый пользователь, учетная запись, под которой осуществляется попытка входа - заблокирована. Обратитесь в службу технической поддержки за уточнением данных +000 00 0000000"));
                    } else if (errId != 0) {
                        obj.getValue().put("state", new JSONInteger(BAD_DATA));
                        obj.getValue().put("message", new JSONString("Возникла непредвиденная ситуация. Попробуйте повторить запрос. Если ошибка повторится попробуйте перезапустить программу или обратиться в техническую поддержку"));
                    }
                } else if (errId == 5) {
                    // Remote code 5 gets the contract-refused message with state 4.
                    obj.getValue().put("state", new JSONInteger(BAD_DATA_4));
                    obj.getValue().put("message", new JSONString("Уважаемый пользователь КПП «е-Декларант»! В связи с отсутствием действующего договора на " +
                            "использование данного программного продукта доступ к нему запрещен." +
                            " Для заключения договора обратитесь в отдел организации продаж РУП \"Пример-Софт\"" +
                            " по  телефону +000 00 000 00 00 или электронной почте sales@vendor.example"));
                } else if (errId == 1) {
                    // Remote code 1 gets the invalid-credentials message.
                    obj.getValue().put("state", new JSONInteger(BAD_DATA));
                    obj.getValue().put("message", new JSONString("Указан неверный логин или пароль. Убедитесь в корректности данных и повторите попытку входа."));
                } else if (errId != 0) {
                    // Any other nonzero remote code gets the general error; code 0 leaves the
                    // LOGIN_OK state in place.
                    obj.getValue().put("state", new JSONInteger(BAD_DATA));
                    obj.getValue().put("message", new JSONString("К сожалению возникла непредвиденная ситуация. Попробуйте повторить запрос." +
                            " Если ошибка повторится попробуйте перезапустить программу или обратиться в техническую поддержку"));
                }
            }
            // From here the form wraps the stored user rather than the request example.
            f.setInstance(registerUser);
            // The null check guards the unboxing cast; a missing flag counts as not blocked.
            if (Util.get(registerUser, "isBlocked") != null) {
                boolean isBlocked = (Boolean) Util.get(registerUser, "isBlocked");
                if(isBlocked) {
                    obj.getValue().put("state", new JSONInteger(BAD_DATA));
                    obj.getValue().put("message", new JSONString("Ваш аккаунт заблокирован, обратитесь к администратору на предприятии"));
                }
            }

            // With this check on, a SettingsValue row named OWN_IDENTIFICATOR must exist, because
            // next() throws NoSuchElementException on an empty result.
            if (Util.isAvailableOlyForBTS(request)) {
                PredictableType type = (PredictableType) fac.getType("SettingsValue");
                Instance val = type.newInstance();
                Util.set(val, "OWN_IDENTIFICATOR", "name");
                // The example filter is run under the name "UserName", and only the first match is
                // read.
                Instance settings = type.filterByExample("UserName", val).getInstances().iterator().next();
                String ownIdentificator = (String) Util.get(settings, "value");
                if (!IDENTIFICATOR.equals(ownIdentificator)) {
                    obj.getValue().put("state", new JSONInteger(BAD_DATA));
                    obj.getValue().put("message", new JSONString("Требуется проверка настроек подключения к базе данных, обратитесь к администратору системы на Вашем предприятии"));
                }

            }
            // Runs after the remote checks, so an expired contract on builds above 258 replaces
            // any earlier state with code 4.
            if (Util.isExpiredContract(request) && (servVersion > 258)) {
                obj.getValue().put("state", new JSONInteger(BAD_DATA_4));
                obj.getValue().put("message", new JSONString("Уважаемый пользователь КПП «е-Декларант»! В связи с отсутствием действующего договора на " +
                        "использование данного программного продукта доступ к нему запрещен." +
                        " Для заключения договора обратитесь в отдел организации продаж РУП \"Пример-Софт\"" +
                        " по  телефону +000 00 000 00 00 или электронной почте sales@vendor.example"));
            }
        } else {
            // Reached for zero or duplicate matches alike; the version check below can still
            // replace this message.
            obj.getValue().put("state", new JSONInteger(BAD_DATA));
            obj.getValue().put("message", new JSONString("Неверный пользователь\\пароль"));
        }
        // Runs for every request, matched or not, and writes state last, so a bad client version
        // decides the reply: null or "1.9" fail the prefix test, and "2.10" passes it but fails if
        // absent from Constants.ALLOWED_CLIENT_VERSIONS.
        if ((version == null) || (!version.startsWith("2."))) {
            obj.getValue().put("state", new JSONInteger(BAD_DATA));
            obj.getValue().put("message", new JSONString("Клиентская часть должна быть версии 2.24. Установлена версия: " + version));
        } else if (!Arrays.asList(Constants.ALLOWED_CLIENT_VERSIONS).contains(version)) {
            obj.getValue().put("state", new JSONInteger(BAD_DATA));
            obj.getValue().put("message", new JSONString("Требуется обновить клиентскую часть до версии 2.24. Установлена версия: " + version));
        }
        // The session id is added on every path, after all state writes.
        obj.getValue().put("jsessionid",new JSONString(request.getSession().getId()));
        response.setHeader("Content-type", "text//xml; charset=\"utf-8\"");
        response.setContentType("application/xml");
        response.setCharacterEncoding("UTF-8");
        OutputStreamWriter wr = new OutputStreamWriter(response.getOutputStream(),"UTF-8");
        try {
            // The JSON text sits in a CDATA section inside a json element, and the writer is
            // flushed before the finally block closes it.
            wr.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><json><![CDATA["+obj.render(false)+"]]></json>");
            wr.flush();
        } finally {
            if (wr!=null) {
                wr.close();
            }
        }
    }

    /**
     * set build versions
     */
    private void setBuild(Context ctx,HttpServletRequest request){
        TypeFactory fac = ctx.getTypeFactory();
        Type type = fac.getType("ACDBuild");
        Instance in = type.newInstance();
        PredictableType pt = (PredictableType)type;
        // Page size 1 limits the query to one row; the "One" filter is applied with an empty
        // example instance.
        pt.setPageSize(1);
        Collection<Instance> col = pt.filterByExample("One",in).getInstances();
        // With no row, nothing is stored, and any earlier _build_ attribute stays as it was.
        if(col.size() > 0){
            Instance build = col.iterator().next();
            Form bf = new Form(type,build);
            request.getSession().setAttribute("_build_",bf);
        }
    }

	private void setAppSettings(Context ctx, Instance user,HttpServletRequest request){
		// Hands the factory, the matched user and the request to SetSettings.set.
		SetSettings.set(ctx.getTypeFactory(), user, request);
	}

    private Long authorizeFromNces(Instance registerUser, String login, String password) {
        try {
            SoftBoxServiceProxy proxy = new SoftBoxServiceProxy();
            // Sends the plain session login and password, not the digest.
            AuthorizeOut authOut = proxy.authorize(new AuthorizeIn(login, password, 2L, ""));
            Long errId = authOut.getErrId();
            // On code 0 the returned carrier id is saved as ncesGuid and persisted with store(),
            // so a successful remote login writes to the user record.
            if (authOut.getErrId() == 0) {
                Util.set(registerUser, authOut.getCS_CARRIERID(), "ncesGuid");
                registerUser.store();
                log.info("successfull get nces user guid");
            }
            return errId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean checkExistNcesIdentificator(Instance registerUser) {
        String ncesGuid = (String) Util.get(registerUser, "ncesGuid");
        return ncesGuid != null && (!"".equals(ncesGuid));
    }

    /**
     * Returns 0 for a valid user, 1 when the call gave no result set, 2 when the date is before now,
     * 3 for a blocked user, null when no row was found or on error.
     */
    private Long authorizeFromEclient(Instance registerUser, String login, String password) {
        Date currentDate = new Date();
        Connection con = null;
        try {
            // Loads the MySQL JDBC driver class by name before DriverManager is asked for a
            // connection.
            Class.forName("com.mysql.jdbc.Driver");
            Properties connectionProperties = new Properties();
            connectionProperties.put("user", "DB_USER");
            connectionProperties.put("password", "DB_PASSWORD");
            connectionProperties.put("encoding", "WIN1251");
            connectionProperties.put("noAccessToProcedureBodies", "true");
            con = DriverManager.getConnection("jdbc:mysql://203.0.113.10:3306/nased",
                    connectionProperties);
            con.setAutoCommit(false);
            // The stored procedure getCountUsers takes the login and the plain password.
            CallableStatement state = con.prepareCall("{ call getCountUsers(?,?) }");
            state.setString(1, login);
            state.setString(2, password);
            // False means the first result is an update count or nothing, which maps to code 1.
            boolean hasResults = state.execute();
            if (hasResults) {
                ResultSet rs = state.getResultSet();
                if (rs.next()) {
                    String dateRegStr = rs.getString(1);
                    // A null date skips the contract test; a parse failure is printed and also
                    // falls through to the blocked check.
                    if (dateRegStr != null) {
                        try {
                            Date dateReg = new SimpleDateFormat("yyyy-MM-dd").parse(dateRegStr);
                            // Parsed dates fall at midnight, so a registration date equal to today
                            // counts as before now and returns 2 once the day has started.
                            if (dateReg.before(currentDate)) {
                                return 2l;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // A null second column makes equals throw, and the outer catch then returns
                    // null.
                    String blockedUser = rs.getString(2);
                    if (blockedUser.equals("1")) {
                        return 3l;
                    } else {
                        return 0l;
                    }
                } else {
                    // An empty result set returns null, which process reports as a general error.
                    return null;
                }
            } else {
                return 1l;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path, including the early returns; a close failure is only printed.
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
