package com.torvaren.customs.common.payments;

import com.torvaren.customs.util.Util;

import java.util.Date;

/**
 * General tax rate (percent) in force on a date, used for a ware whose tariff gives no tax rate
 * of its own. The rates are a setting, not data of the program: customs.tax.factor lists them as
 * "dd.MM.yyyy=rate" entries separated by ";", each in force from its date; an entry without a date
 * is in force from the start ("rate" alone is one rate for all dates). The setting is the system
 * property of the start command or, without it, the stored setting of that name (a SettingsValue
 * row, where the program keeps its settings).
 */
public class DefineTaxFactor {

	public static final String SETTING = "customs.tax.factor";

	/**
	 * The rate of the latest entry that starts on or before the date (today for no date). Throws
	 * IllegalStateException when the setting gives no rate for the date.
	 */
	public static String defineByDate(Date date) {
		if (date == null) {
			date = Util.getCurrentDate();
		}
		String setting = System.getProperty(SETTING);
		if (setting == null) {
			setting = stored();
		}
		String rate = null;
		Date from = null;
		for (String entry : setting.split(";")) {
			entry = entry.trim();
			if (entry.length() == 0) {
				continue;
			}
			int eq = entry.indexOf('=');
			Date start = eq < 0 ? null : Util.getDate(entry.substring(0, eq).trim());
			if (start != null && start.after(date)) {
				continue;
			}
			if (rate == null || from == null || (start != null && !start.before(from))) {
				rate = entry.substring(eq + 1).trim();
				from = start;
			}
		}
		if (rate == null) {
			throw new IllegalStateException("No tax rate for " + date + ": set " + SETTING);
		}
		return rate;
	}

	/**
	 * The stored setting (SettingsValue by name, through the current thread's session), "" when
	 * there is none.
	 */
	private static String stored() {
		String value = Util.getStoredSetting(SETTING);
		return value == null ? "" : value;
	}
}
