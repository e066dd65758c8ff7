package com.torvaren.customs.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * The date of a registration number such as "10702020/150317/0001234" (its second part,
	 * ddMMyy), or null when the number has none.
	 */
	public static Date getDateFromRegNumber(String regNumber) {
		String[] parts = regNumber == null ? new String[0] : regNumber.split("/");
		if (parts.length < 2 || parts[1].length() != 6) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
		format.setLenient(false);
		try {
			return format.parse(parts[1]);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Whether dateTo lies more than amount units of the Calendar field after date (both written
	 * dd.MM.yyyy): isMoreThen(d1, d2, Calendar.MONTH, 3) is true for a period over 3 months.
	 */
	public static boolean isMoreThen(String date, String dateTo, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(Util.getDate(date));
		cal.add(field, amount);
		return Util.getDate(dateTo).after(cal.getTime());
	}
}
