package com.torvaren.customs.util;

import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import org.configurator.Instance;
import org.configurator.type.PredictableType;

/**
 * The stored settings (SettingsValue rows, found by name through the "UserName" filter) of the
 * user logged in to the context's session.
 */
public class Settings {

	private final PredictableType type;

	private final Instance user;

	private Settings(PredictableType type, Instance user) {
		this.type = type;
		this.user = user;
	}

	public static Settings getInstance(Context ctx) {
		Form user = (Form) ctx.getSession().getAttribute("_user");
		return new Settings((PredictableType) ctx.getTypeFactory().getType("SettingsValue"),
				user == null ? null : user.getInstance());
	}

	/**
	 * The value of the setting, or null when it is not stored.
	 */
	public String getValue(String name) {
		Instance row = find(name);
		return row == null ? null : (String) Util.get(row, "value");
	}

	/**
	 * Stores the value, adding the setting with its description when it is new.
	 */
	public void setValue(String name, String value, String description) {
		Instance row = find(name);
		if (row == null) {
			row = type.newInstance();
			Util.set(row, user, "userID");
			Util.set(row, name, "name");
			Util.set(row, description, "description");
		}
		Util.set(row, value, "value");
		row.store();
	}

	private Instance find(String name) {
		Instance ex = type.newInstance();
		Util.set(ex, user, "userID");
		Util.set(ex, name, "name");
		Collection<Instance> col = type.filterByExample("UserName", ex).getInstances();
		return col.isEmpty() ? null : col.iterator().next();
	}
}
