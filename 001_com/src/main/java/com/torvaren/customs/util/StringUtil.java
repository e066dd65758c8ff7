package com.torvaren.customs.util;

public class StringUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The parts that are neither null nor empty, joined by the separator.
	 */
	public static String join(String separator, String... parts) {
		StringBuilder b = new StringBuilder();
		for (String part : parts) {
			if (!isNullOrEmpty(part)) {
				if (b.length() > 0) {
					b.append(separator);
				}
				b.append(part);
			}
		}
		return b.toString();
	}
}
