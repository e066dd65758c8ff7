package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Constants;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;

/**
 * The user's settings: the SettingsValue rows in the user's "values" collection, as a map from
 * setting name (UUID, USER_SURNAME, CLIENT_CITY, ...) to its value. set puts the map into the HTTP
 * session as "_settings_value_", where activities, controls and the UNP checks read it.
 */
public class SetSettings implements Activity {

	/**
	 * Refreshes the session map for the user logged in (session "_user").
	 */
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		Form user = (Form) request.getSession().getAttribute("_user");
		set(ctx.getTypeFactory(), user.getInstance(), request);
	}

	public static void set(TypeFactory fac, Instance user, HttpServletRequest request) {
		request.getSession().setAttribute(Constants.SETTINGS_VALUE, get(fac, user));
	}

	/**
	 * The user is read again through the factory, so its settings come from the current session
	 * even when the instance was loaded in an earlier request. A later row with the same name
	 * overwrites an earlier one.
	 */
	public static Map<String, String> get(TypeFactory fac, Instance user) {
		Instance current = fac.getType("User").getInstance(user.id());
		Map<String, String> map = new HashMap<String, String>();
		for (Instance value : Util.getCollection(current, "values")) {
			map.put((String) Util.get(value, "name"), (String) Util.get(value, "value"));
		}
		return map;
	}
}
