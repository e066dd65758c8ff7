/*
 * Syncs the current user's requests from a remote service into local storage, then builds a
 * filtered, paged list of that user's stored requests for the page. `process` first loads the
 * status list once per HTTP session. It then asks the service for its latest update time and pulls
 * changed requests in rounds, starting from the user's stored `maxRqUpdate` mark. Each stored
 * request is merged by `rqId`, and the user's mark is advanced after each round. The `get`/`set`
 * helpers read and write the `prop` field, which `process` loads per user before they run and
 * saves at the end, so search fields are remembered between visits. A `RemoteException` ends the
 * call with a no-connection message, while a service error code ends it with that code's
 * description.
 */
package com.torvaren.customs.request.activity;

import by.zenvilio.ecd.service.GetClsStatusIn;
import by.zenvilio.ecd.service.GetClsStatusOut;
import by.zenvilio.ecd.service.GetRqListByDateIn;
import by.zenvilio.ecd.service.GetRqListByDateOut;
import by.zenvilio.ecd.service.GetRqUpdMaxIn;
import by.zenvilio.ecd.service.GetRqUpdMaxOut;
import by.zenvilio.ecd.service.ReqDocInfo;
import by.zenvilio.softbox.service.SoftBoxServiceProxy;

import com.torvaren.customs.request.RequestStatuses;
import com.torvaren.customs.request.mappers.RequestMapper;
import com.torvaren.customs.user.UserPrivilege;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.PropertiesUtil;
import com.torvaren.customs.util.Settings;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Filter;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class ShowRequests implements Activity {

    private static final Logger log = Logger.getLogger(ShowRequests.class);
    /**
     * Saved search-field values for the current user; it is reassigned on every `process` call and
     * must be loaded before `get`, `set` or `getListSize` touch it.
     */
    private Properties prop;

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {

        // сброс сообщения об ошибке и очистка сессии Hibernate
        ctx.removeSessionObject("errorMessage");
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        // Clearing detaches every entity the shared Hibernate session holds, so the lookups and
        // stores below work on fresh database state.
        session.clear();

        String dateFromStr = (String) param.get("dateFrom");
        boolean isEad = "eadRequestList".equals(param.get("op"));

        // Gets the TypeFactory, with which all types can be gotten.
        TypeFactory fac = ctx.getTypeFactory();

        // Gets the type we're dealing with, the Request type, and cast it to a PredictableType.
        PredictableType type = (PredictableType) fac.getType("Request");

        //получаем текущего пользователя
        Form fu = (Form) request.getSession().getAttribute("_user");
        String username = (String) ctx.getSession().getAttribute("login");
        String password = (String) ctx.getSession().getAttribute("password");
        // Loaded here because `preProcess` and `getListSize` read fallbacks from it and write
        // submitted values back into it.
        prop = PropertiesUtil.load(username);

        try {
            // load request statuses
            if (ctx.getSession().getAttribute("requestStatuses") == null)
                if (!loadRequestStatuses(ctx))
                    return;

            // The error checks that follow share one rule: a non-zero `getErrId` puts the
            // description in `errorMessage` and stops, leaving the list from the last run in the
            // session.
            SoftBoxServiceProxy proxy = new SoftBoxServiceProxy();
            GetRqUpdMaxOut maxUpdatedOut = proxy.getRqUpdMax(new GetRqUpdMaxIn(username, password));
            if (maxUpdatedOut.getErrId() != 0) {
                ctx.putSessionObject("errorMessage", "Сервер НЦЭУ сообщил об ошибке: " + maxUpdatedOut.getErrDescr());
                log.info("ERROR getRqUpdMax: " + maxUpdatedOut.getErrDescr());
                return;
            }
            log.info("maxUpdatedFromNces = " + maxUpdatedOut.getRQ_DATEUPDATE());
            // The server's newest update time is the target that the loop below tries to reach; if
            // it cannot be parsed to a date, syncing is skipped and only the listing runs.
            Date maxUpdatedFromNces = Format.bDateTime(maxUpdatedOut.getRQ_DATEUPDATE());
            if (maxUpdatedFromNces != null) {
                boolean doNextIteration = true;
                int iter = 0;
                while (doNextIteration) {
                    // Re-created each round from the same server value, so the stop condition
                    // always compares against the server's maximum.
                    Calendar nextIterationUpdate = GregorianCalendar.getInstance();
                    nextIterationUpdate.setTime(maxUpdatedFromNces);
                    TimeZone tz = TimeZone.getTimeZone("GMT+3:00");
                    Calendar maxUpdateFromDeclarant = new GregorianCalendar(tz);
                    // The round's cutoff comes from the user's stored mark, which the previous
                    // round rewrote.
                    String maxUpdateFromDeclarantStr = (String) Util.get(fu.getInstance(), "maxRqUpdate");
                    //на первой итерации, если передана дата dateFrom,
                    //выборка заявок с сервера НЦЭУ идёт от этой даты, начиная с 00 часов
                    if (dateFromStr != null && iter < 1) {
                        // Only on the first round, a `dateFrom` in `dd.MM.yyyy` form replaces the
                        // cutoff with that day's midnight, formatted as `yyyy-MM-dd
                        // 00:00:00.000000`.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                        Date dateFrom = sdf.parse(dateFromStr);
                        maxUpdateFromDeclarantStr = DateFormatUtils.format(dateFrom, "yyyy-MM-dd 00:00:00.000000");
                    }
                    log.info("maxUpdateFromDeclarant = " + maxUpdateFromDeclarantStr);
                    // The emptiness check reads the user's stored field, not the local string, so
                    // `dateFrom` only takes effect when the user already has a mark; otherwise the
                    // fixed start date below is used.
                    if (!Util.isEmptyOrNull(fu.getInstance(), "maxRqUpdate")) {
                        maxUpdateFromDeclarant.setTime(Format.bDateTime(maxUpdateFromDeclarantStr, tz));
                    } else {
                        maxUpdateFromDeclarant.set(2017, 0, 1, 0, 0, 0);
                    }
                    log.info("userMaxRqUpdate to pass for user " + username + " = " + maxUpdateFromDeclarant.getTime());

                    // Asks the service for this user's requests changed since the cutoff.
                    GetRqListByDateOut res = proxy.getRqListByDate(new GetRqListByDateIn(maxUpdateFromDeclarant, username, password));
                    if (res.getErrId() != 0) {
                        ctx.putSessionObject("errorMessage", "Сервер НЦЭУ сообщил об ошибке: " + res.getErrDescr());
                        log.info("ERROR getRqListByDate: " + res.getErrDescr());
                        return;
                    }

                    // A null list means nothing changed, which ends syncing without moving the
                    // mark.
                    if (res.getReqDocInfo() == null) {
                        log.info("Nothing new for user" + username);
                        break;
                    }

                    // If no record is newer than the cutoff, the new mark equals the cutoff.
                    Date newMaxUpdateFromDeclarant = maxUpdateFromDeclarant.getTime();
                    String newMaxUpdateFromDeclarantStr = maxUpdateFromDeclarantStr;
                    int requestCount = 0;
                    for (ReqDocInfo r : res.getReqDocInfo()) {
                        // Finds an existing row by `rqId` or starts a new one, so a request seen
                        // again is updated instead of duplicated.
                        Instance inRequest = getRequestByRqId(type, r.getRQ_ID());
                        // add user id into request
                        Util.set(inRequest, Util.get(fu.getInstance(), "id"), "userId");
                        RequestMapper.map(r, inRequest);
                        inRequest.store();

                        Date rqDateUpdate = Format.bDateTime(r.getRQ_DATEUPDATE());
                        Calendar rqDateUpdateUTC3 = new GregorianCalendar(tz);
                        rqDateUpdateUTC3.setTime(rqDateUpdate);
                        log.info("user = " + username + ", request id = " + r.getRQ_ID() + ", updated = " + rqDateUpdateUTC3.getTime());
                        // Each record later than the cutoff overwrites the candidate mark, so the
                        // last such record in list order sets the new mark, not necessarily the
                        // latest one.
                        if (rqDateUpdateUTC3.after(maxUpdateFromDeclarant)) {
                            newMaxUpdateFromDeclarant = rqDateUpdate;
                            newMaxUpdateFromDeclarantStr = r.getRQ_DATEUPDATE();
                        }
                        requestCount++;
                    }
                    log.info("count requests for user " + username + " = " + requestCount);
                    // Another round runs only while the new mark is still earlier than the
                    // server's maximum.
                    doNextIteration = newMaxUpdateFromDeclarant.before(nextIterationUpdate.getTime());
                    // The raw server string is stored rather than the parsed date, so the next
                    // round re-parses exactly what the service sent.
                    Util.set(fu.getInstance(), newMaxUpdateFromDeclarantStr, "maxRqUpdate");
                    log.info("update maxRqUpdate = " + newMaxUpdateFromDeclarantStr + " for user " + username);
                    fu.getInstance().store();
                    log.info("save user " + username);
                    // Flushing each round writes both the requests and the advanced mark before
                    // the next fetch.
                    session.flush(); // flush changes to the database
                    iter++;
                }
            }

            // Instance of the Request type to filter by example, restricted to the current user.

            Instance curr = type.newInstance();

            // The example instance limits the listing to the current user's requests unless the
            // all-requests filters widen it.
            Util.set(curr, Util.get(fu.getInstance(), "id"), "userId");

            // Sets the page size from the listSize setting.
            type.setPageSize(getListSize(param));

            // show all requests' section
            boolean showEverything = false;
            Settings settings = Settings.getInstance(ctx);
            // All requests are shown only when the global setting is `"1"` and the user also holds
            // the privilege; otherwise stale session data from an earlier view is removed.
            if ("1".equals(settings.getValue(UserPrivilege.PR_VIEW_ALL_REQUESTS.name())) && Util.isPrViewAllRequestsAvailable(request)) {
                ctx.putSessionObject("showEverything", "1");
                ctx.putSessionObject("users", getUsers(fac));
                showEverything = true;
            } else {
                ctx.removeSessionObject("showEverything");
                ctx.removeSessionObject("users");
            }
            // /show all requests' section

            // Gets the field values from the submitted form to filter.
            Map<String, Object> map = preProcess(ctx, param, curr, showEverything);

            /*filter name prefix*/
            String filterPrefix = (showEverything ? "All" : "") + (isEad ? "EadShowType" : "ShowType");
            // Type and office filters do not apply to the EAD list. With every flag set, the
            // prefix is `AllEadShowType`, and with none it is `ShowType`.
            if (isEad) {
                map.remove("anyType");
                map.remove("anyPto");
            }

            // Filters the type for instances that meet the conditions in the map.
            PageableCollection<Instance> col = (PageableCollection<Instance>) type.filterByExample(filterPrefix, curr, map).getInstances();

            /* Creates a new Filter object to hold the filter results and the current object. */
            Filter form = new Filter(null, curr, col, type, "", filterPrefix);

            // Puts the filter into the session under the key "_form".
            ctx.putSessionObject("_form", form);

            //сохранение настроек (значений) полей поиска
            PropertiesUtil.update(prop, username);
        } catch (RemoteException e) {
            // Only remote failures are caught here; any other exception propagates to the caller.
            ctx.putSessionObject("errorMessage", "Нет связи с сервером НЦЭУ");
            log.error("no connection to NCES ", e);
        }
    }

    /**
     * Returns the first match of the `Unique` filter, or a new instance that is not yet stored,
     * which the caller fills and stores.
     */
    private Instance getRequestByRqId(PredictableType type, Long id) {
        Instance ex = type.newInstance();
        Util.set(ex, id, "rqId");
        Collection<Instance> col = type.filterByExample("Unique", ex).getInstances();
        Instance inRequest;
        if (col.size() >= 1) {
            inRequest = col.iterator().next();
        } else {
            inRequest = type.newInstance();
        }
        return inRequest;
    }

    /**
     * Builds the filter map from submitted or remembered values, stores the raw strings in the
     * session for redisplay, and copies `findNum` onto three fields of the example instance so one
     * number searches all of them.
     */
    private Map<String, Object> preProcess(Context ctx, Parameters param, Instance in, boolean showEverything) {
        Map<String, Object> map = new HashMap<String, Object>();
        String findNum = get("findNum", param);
        String anyDate = get("anyDate", param);
        String anyOffDate = get("anyOffDate", param);

        set(map, "findNum", findNum);
        set(map, "anyDate", Format.b(Date.class, anyDate));
        set(map, "anyOffDate", Format.b(Date.class, anyOffDate));

        ctx.putSessionObject("findNum", findNum);
        ctx.putSessionObject("anyDate", anyDate);
        ctx.putSessionObject("anyOffDate", anyOffDate);

        Util.set(in, Format.b(String.class, findNum), "regNo");
        Util.set(in, Format.b(String.class, findNum), "remark");
        Util.set(in, Format.b(String.class, findNum), "appNo");

        // The extra filters are read and remembered only in all-requests mode.
        if (showEverything) {
            String anyPto = get("anyPto", param);
            String anyType = get("anyType", param);
            String anyStatus = get("anyStatus", param);
            String anyUser = get("anyUser", param);

            set(map, "anyType", anyType);
            set(map, "anyPto", anyPto);
            set(map, "anyStatus", anyStatus);
            set(map, "anyUser", StringUtil.isNullOrEmpty(anyUser) ? null : getUserById(ctx, anyUser), anyUser);

            // For `anyUser` the map gets the user's id, or `-1` when the nick is unknown, while
            // the session and properties keep the nick typed in.
            ctx.putSessionObject("anyPto", anyPto);
            ctx.putSessionObject("anyType", anyType);
            ctx.putSessionObject("anyStatus", anyStatus);
            ctx.putSessionObject("anyUser", anyUser);
        }
        return map;
    }

    /**
     * Lists every user through a blank example and scans for an equal `nick`.
     */
    private Long getUserById(Context ctx, String nick) {
        PredictableType type = (PredictableType) ctx.getTypeFactory().getType("User");
        Instance curr = type.newInstance();
        Collection<Instance> col = type.filterByExample("List", curr).getInstances();
        // Returns -1 when no nick matches, and also when the list holds no users.
        if (col.size() >= 1) {
            // The first user whose nick matches wins, so duplicate nicks resolve to the earliest
            // one in list order.
            for (Instance user : col) {
                if (Util.get(user, "nick").equals(nick))
                    return (Long) Util.get(user, "id");
            }
            return -1L;
        }
        return -1L;
    }

    /**
     * Map values are stored as given, except that blank strings become null so the filter ignores
     * them. The `Format.c` form of the value, trimmed, is remembered in `prop` when it is
     * non-null.
     */
    private void set(Map<String, Object> map, String name, Object value) {
        //пустая строка кладётся в map как null;
        //непустое значение сохраняется в properties
        if (map != null) {
            if (value instanceof String) {
                map.put(name, value == null ? null : (((String) value).trim().length() == 0 ? null : value));
            } else {
                map.put(name, value);
            }
            // For dates this stores the formatted value, not the original text.
            String valStr = Format.c(value);
            if (valStr != null) {
                prop.put(name, valStr.toString().trim());
            }
        }
    }

    /**
     * Works like the three-argument form, but what is remembered comes from `valueProp`. This lets
     * the map hold a resolved id while the properties keep the nick.
     */
    private void set(Map<String, Object> map, String name, Object value, Object valueProp) {
        //пустая строка кладётся в map как null;
        //в properties сохраняется valueProp, если он не пуст
        if (map != null) {
            if (value instanceof String) {
                map.put(name, value == null ? null : (((String) value).trim().length() == 0 ? null : value));
            } else {
                map.put(name, value);
            }
            String valStr = Format.c(valueProp);
            if (valStr != null) {
                prop.put(name, valStr.toString().trim());
            }
        }
    }

    /**
     * A submitted parameter wins, even an empty one. Only an absent parameter falls back to the
     * remembered value.
     */
    private String get(String name, Parameters param) {

        //берём значение из параметров запроса,
        //если его нет - из сохранённых настроек

        String value = param.getParameterValue(name);

        if (value == null) {
            return prop.getProperty(name);
        }

        return value;
    }

    /**
     * With no parameter and no saved value, the size is 10. The chosen size is remembered. A
     * non-numeric value makes `parseInt` throw `NumberFormatException`.
     */
    private Integer getListSize(Parameters param) {
        String size = get("listSize", param);
        if (StringUtil.isNullOrEmpty(size)) {
            size = "10";
        }
        prop.put("listSize", size.toString().trim());
        return Integer.parseInt(size);
    }

    /**
     * Caches the status list in the HTTP session on success, so `process` calls the service only
     * while that attribute is missing.
     */
    private boolean loadRequestStatuses(Context ctx) throws RemoteException {
        SoftBoxServiceProxy proxy = new SoftBoxServiceProxy();
        String login = (String) ctx.getSession().getAttribute("login");
        String password = (String) ctx.getSession().getAttribute("password");
        GetClsStatusOut out = proxy.getClsStatus(new GetClsStatusIn(login, password));
        if (out.getErrId() == 0) {
            ctx.getSession().setAttribute("requestStatuses", new RequestStatuses(out.getClsStatusList()));
            return true;
        } else {
            ctx.putSessionObject("errorMessage", "Сервер НЦЭУ сообщил об ошибке: " + out.getErrDescr());
            log.info("ERROR getClsStatus: " + out.getErrDescr());
            return false;
        }
    }

    /**
     * Maps each user id to its instance; users with the same id keep the last one listed.
     */
    private Map<Long, Instance> getUsers(TypeFactory fac) {
        Map<Long, Instance> users = new HashMap<Long, Instance>();
        PredictableType type = (PredictableType) fac.getType("User");
        Instance curr = type.newInstance();
        Collection<Instance> col = type.filterByExample("List", curr).getInstances();
        for (Instance in : col) {
            users.put((Long) Util.get(in, "id"), in);
        }
        return users;
    }
}
