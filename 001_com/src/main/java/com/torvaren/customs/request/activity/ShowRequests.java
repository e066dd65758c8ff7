/*
 * Brings the user's requests up to date from NcesService, then runs a paged, filtered search over
 * them and stores the result in the session as "_form" for the list page. Search inputs come from
 * the request or, when absent, from the per-user Properties object prop, which is loaded at the
 * start of process and saved at the end, so the last search is remembered between visits. The
 * helpers get, set and getListSize read or write prop, so they rely on process having loaded it
 * first. When the PR_VIEW_ALL_REQUESTS setting is "1" and the request passes the privilege check,
 * extra filters and a user map are added.
 */
package com.torvaren.customs.request.activity;

import by.zenvilio.rest.service.NcesService;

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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;
import org.hibernate.Session;
import org.json.simple.JSONArray;

public class ShowRequests implements Activity {
	private static final Logger log = Logger.getLogger(ShowRequests.class);
	/**
	 * Per-user saved search values, reloaded on each process call and shared by every helper
	 * through this instance field.
	 */
	private Properties prop;

	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		ctx.removeSessionObject("errorMessage");
		Session session=(Session)request.getSession().getAttribute("hibernate_session");
		// Clearing the Hibernate session evicts cached entities, so the sync and search below work
		// on rows read fresh from the database.
		session.clear();
		TypeFactory fac = ctx.getTypeFactory();
		PredictableType requestType = (PredictableType) fac.getType("Request");
		Form userForm = (Form) request.getSession().getAttribute("_user");
		Instance user = userForm.getInstance();
		String username = (String) ctx.getSession().getAttribute("login");
		String ncesGuid = (String) Util.get(user, "ncesGuid");
		prop = PropertiesUtil.load(username);
		try {
			// Statuses are loaded once per HTTP session; if loading fails the method returns
			// without building a list form.
			if (ctx.getSession().getAttribute("requestStatuses") == null) { // 1.
				// load
				// request
				// statuses
				if (!NcesService.loadStatuses(ctx, ncesGuid))
					return;
			}
			// A null result means the service reported an error, so a message is stored and no
			// list is built.
			String lastUpdated = NcesService.getLastUpdated(ncesGuid); // 2. get
			// max
			// updated
			// from nces
			if (lastUpdated == null) {
				ctx.putSessionObject("errorMessage", "Сервер НЦЭУ сообщил об ошибке");
				return;
			}
			// The parse expects no fraction digits; a ParseException is not a RemoteException, so
			// it propagates to the caller.
			Date maxUpdatedFromNces = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(lastUpdated);
			
			log.info("maxUpdatedFromNces = " + maxUpdatedFromNces);
			
			String loadFrom = (String) param.get("dateFrom");
			if (maxUpdatedFromNces != null) {
				// load request from ecd
				boolean doNextIteration = true;
				int iter = 0;
				// Each pass asks for requests newer than the user's maxRqUpdate watermark, lets
				// handleEcdRequests store them, reads the watermark back, and repeats while it is
				// at least 1000 ms behind the service's last update. Example: service at 12:00:05
				// and watermark at 12:00:03.5 gives 1500, so another pass runs; a watermark of
				// 12:00:04.2 gives 800 and the loop stops.
				while (doNextIteration) {
					String lastRequestsUpdate = (String) Util.get(user, "maxRqUpdate");
					if (lastRequestsUpdate == null) {
						// Starting point used when the user has never been synced.
						lastRequestsUpdate = "2017-01-01T00:00:00.000000";
					} else {
						// The stored watermark separates date and time with a space; the service
						// call takes the 'T' form.
						lastRequestsUpdate = lastRequestsUpdate.replace(" ", "T");
					}
					// A dateFrom value (dd.MM.yyyy) replaces the watermark only on the first pass;
					// iter makes later passes resume from the stored watermark. Example:
					// "15.03.2018" becomes "2018-03-15T00:00:00.000000".
					if (loadFrom != null && iter < 1) {
						Date dateFrom = new SimpleDateFormat("dd.MM.yyyy").parse(loadFrom);
						lastRequestsUpdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").format(dateFrom);

						iter++;
					}
					// A null or empty response ends the loop here. A non-empty array goes to
					// handleEcdRequests and the time check below.
					JSONArray ecdRequests = NcesService.loadEcdRequests(ctx, ncesGuid, lastRequestsUpdate);
					if (ecdRequests == null || ecdRequests.isEmpty()) {
						break;
					}
					NcesService.handleEcdRequests(ecdRequests, requestType, user);
					lastRequestsUpdate = (String) Util.get(user, "maxRqUpdate");
					Long difference = maxUpdatedFromNces.getTime()
							- new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").parse(lastRequestsUpdate).getTime();

					doNextIteration = (difference >= 1000);
					// Pending changes from this batch are flushed before the next request, so each
					// pass writes its rows.
					session.flush();
				}
			}
			// The example instance restricts the search to the current user's id.
			Instance requestForSearch = requestType.newInstance(); // 5.
			// get
			// show
			// requests
			Util.set(requestForSearch, Util.get(user, "id"), "userId");
			requestType.setPageSize(getListSize(param));
			
			boolean showEverything = false;
			Settings settings = Settings.getInstance(ctx);
			// Both the setting and the request check are required; otherwise the session keys are
			// removed so a later page does not show all-user filters left from an earlier visit.
			if ("1".equals(settings.getValue(UserPrivilege.PR_VIEW_ALL_REQUESTS.name()))&&Util.isPrViewAllRequestsAvailable(request)){
				ctx.putSessionObject("showEverything", "1");
				ctx.putSessionObject("users", getUsers(fac));
				showEverything = true;
			}else{
				ctx.removeSessionObject("showEverything");
				ctx.removeSessionObject("users");
			}
			
			Map<String, Object> map = preProcess(ctx, param, requestForSearch, showEverything); // 6.
			// get
			// search
			// parameters
			boolean isEad = "eadRequestList".equals(param.get("op"));
			// Example: showEverything with op "eadRequestList" gives "AllEadShowType"; neither
			// gives "ShowType".
			String filterPrefix = (showEverything ? "All" : "")+(isEad?"EadShowType":"ShowType");
			
			// The EAD list ignores type and post filters, even when preProcess put them into the
			// map for an all-users view.
			if (isEad) {
				map.remove("anyType");
				map.remove("anyPto");
			}

			PageableCollection<Instance> col = (PageableCollection<Instance>) requestType
					.filterByExample(filterPrefix, requestForSearch, map).getInstances();
			Filter form = new Filter(null, requestForSearch, col, requestType, "", filterPrefix);

			ctx.putSessionObject("_form", form);
			// The saved values are written back only on this success path; early returns and the
			// RemoteException branch skip it.
			PropertiesUtil.update(prop, username);
		} catch (RemoteException e) {
			// Any RemoteException from the NcesService calls above ends here, leaving no new
			// "_form".
			ctx.putSessionObject("errorMessage", "Нет связи с сервером НЦЭУ");
			log.error("no connection to NCES ", e);
		}

	}

	/**
	 * Builds the filter map and mirrors the raw strings into the session for redisplay. The single
	 * findNum text goes into regNo, remark and appNo of the example instance, so one entry
	 * searches all three fields. Dates are converted with Format.b; blank strings reach the map as
	 * null through set.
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
		
		if (showEverything) {	
			String anyPto = get("anyPto", param);
			String anyType = get("anyType", param);
			String anyStatus = get("anyStatus", param);
			String anyUser = get("anyUser", param);
			
			set(map, "anyType", anyType);
			set(map, "anyPto", anyPto);
			set(map, "anyStatus", anyStatus);
			set(map, "anyUser", StringUtil.isNullOrEmpty(anyUser) ? null : getUserById(ctx, anyUser), anyUser);
			
			ctx.putSessionObject("anyPto", anyPto);
			ctx.putSessionObject("anyType", anyType);
			ctx.putSessionObject("anyStatus", anyStatus);
			ctx.putSessionObject("anyUser", anyUser);
		}
		return map;
	}
	
	/**
	 * Loads every User through the "List" filter and scans for the matching nick; returns -1L both
	 * when the list is empty and when no nick matches.
	 */
	private Long getUserById(Context ctx, String nick) {
		PredictableType type = (PredictableType) ctx.getTypeFactory().getType("User");
		Instance curr = type.newInstance();
		Collection<Instance> col = type.filterByExample("List",
				curr).getInstances();
		if (col.size()>0){
			for (Instance user:col){
				if (Util.get(user, "nick").equals(nick)){
					return (Long)Util.get(user, "id");
				}
			}
			return -1L;
		} else {
			//something went wrong
			return -1L;
		}
	}

	/**
	 * Puts the value in the map with whitespace-only strings turned into null, and stores Format.c
	 * of the value, trimmed, in prop; when Format.c gives null, prop keeps its earlier entry for
	 * that name.
	 */
	private void set(Map<String, Object> map, String name, Object value) {
		if (map != null) {
			if (value instanceof String) {
				map.put(name, value == null ? null : ((String) value).trim().length() == 0 ? null : value);
			} else {
				map.put(name, value);
			}
			String valStr = Format.c(value);

			if (valStr != null) {
				prop.put(name, valStr.toString().trim());
			}
		}
	}
	
	/**
	 * Same as the three-argument set, but prop gets valueProp, letting the map hold a converted
	 * value while the raw input is saved.
	 */
	private void set(Map<String, Object> map, String name, Object value, Object valueProp) {
		if (map != null) {
			if (value instanceof String) {
				map.put(name, value == null ? null : ((String) value).trim().length() == 0 ? null : value);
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
	 * A request parameter wins; only a null parameter falls back to the saved value, so an empty
	 * string is returned as given.
	 */
	private String get(String name, Parameters param) {
		String value = param.getParameterValue(name);

		if (value == null) {
			return prop.getProperty(name);
		}
		return value;
	}
	
	/**
	 * Missing or empty size becomes "10"; the value is saved in prop before parsing, and a
	 * non-numeric size throws NumberFormatException.
	 */
	private Integer getListSize(Parameters param) {
		String size = get("listSize", param);
		if (StringUtil.isNullOrEmpty(size)){
			size="10";
		}
		prop.put("listSize", size.toString().trim());
		return Integer.parseInt(size);
	}

	/**
	 * Maps id to User for every user from the "List" filter; a repeated id keeps the last
	 * instance.
	 */
	private Map<Long, Instance> getUsers(TypeFactory fac) {
		Map<Long, Instance> users = new HashMap<Long, Instance>();
		PredictableType type = (PredictableType) fac.getType("User");
		Instance curr = type.newInstance();
		Collection<Instance> col = type.filterByExample("List",
				curr).getInstances();
		for (Instance in:col){
			users.put((Long)Util.get(in, "id"), in);
		}
		return users;
		
	}
}
