package com.torvaren.ujs.engine.tag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.configurator.attribute.ValueAttribute;

/**
 * Conversion of values to text ("c") and of text back to values ("b"). Dates are written as
 * dd.MM.yyyy, numbers with a point and without grouping.
 */
public class Format {

	/** The pattern of dates. */
	private static final String DATE = "dd.MM.yyyy";

	public Format() {
	}

	/**
	 * The text of a value: "" for null, dd.MM.yyyy for a date, a number with up to 12 fraction
	 * digits and no trailing zeros.
	 */
	public static String c(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return c((Date) value, DATE);
		}
		if (value instanceof Number) {
			return number(0, 12).format(value);
		}
		return value.toString();
	}

	/**
	 * The text of a value of the attribute. org.configurator gives no scale of an attribute, so
	 * the value is written as by {@link #c(Object)}.
	 */
	public static String c(Object value, ValueAttribute attribute) {
		return c(value);
	}

	/**
	 * The number with exactly the given number of fraction digits, rounded half up as written in
	 * decimal (2.005 gives 2.01 for two digits).
	 */
	public static String c(double value, int digits) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return number(digits, digits).format(value);
		}
		return number(digits, digits).format(BigDecimal.valueOf(value));
	}

	/**
	 * The date by the pattern, "" for null.
	 */
	public static String c(Date value, String pattern) {
		return value == null ? "" : new SimpleDateFormat(pattern).format(value);
	}

	/**
	 * A sum of money: two fraction digits.
	 */
	public static String cc(double value) {
		return c(value, 2);
	}

	/**
	 * The value of the class for the text: null for null, empty or unparsable text. Dates are
	 * read as dd.MM.yyyy, numbers with a point or a comma; "true", "on" and "1" are true.
	 */
	public static Object b(Class<?> clazz, String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		if (clazz == String.class || clazz == Object.class) {
			return text;
		}
		if (Date.class.isAssignableFrom(clazz)) {
			return bDate(text, DATE);
		}
		if (clazz == Boolean.class) {
			return Boolean.valueOf("true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text) || "1".equals(text));
		}
		String number = text.trim().replace(',', '.');
		try {
			if (clazz == Short.class) {
				return Short.valueOf(number);
			}
			if (clazz == Integer.class) {
				return Integer.valueOf(number);
			}
			if (clazz == Long.class) {
				return Long.valueOf(number);
			}
			if (clazz == Double.class) {
				return Double.valueOf(number);
			}
			if (clazz == Float.class) {
				return Float.valueOf(number);
			}
			if (clazz == BigDecimal.class) {
				return new BigDecimal(number);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	/**
	 * The date of the text by the pattern: null for null, empty or unparsable text.
	 */
	public static Date bDate(String text, String pattern) {
		if (text == null || text.length() == 0) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			return format.parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The parts that are neither null nor empty, joined by the separator.
	 */
	public static String concat(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.length() == 0) {
				continue;
			}
			if (sb.length() != 0) {
				sb.append(separator);
			}
			sb.append(part);
		}
		return sb.toString();
	}

	private static DecimalFormat number(int minDigits, int maxDigits) {
		DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		format.setGroupingUsed(false);
		format.setMinimumFractionDigits(minDigits);
		format.setMaximumFractionDigits(maxDigits);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format;
	}
}
