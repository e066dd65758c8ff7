package com.torvaren.customs.csv.imports;

import com.torvaren.customs.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads CSV text line by line: fields are split at the separator; a field in double quotes may
 * hold separators, line breaks and doubled quotes. The static helpers convert the text of a field
 * (empty text is no value; numbers may have a decimal comma; dates are dd.MM.yyyy).
 */
public class CSVParser {

	private static final char QUOTE = '"';

	private final BufferedReader reader;

	private final char separator;

	public CSVParser(Reader reader, char separator) {
		this.reader = new BufferedReader(reader);
		this.separator = separator;
	}

	/**
	 * The fields of the next line (none for an empty line), or null at the end of the text.
	 */
	public String[] readNext() throws IOException {
		String line = reader.readLine();
		if (line == null)
			return null;
		if (line.length() == 0)
			return new String[0];
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		while (true) {
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (quoted) {
					if (c == QUOTE && i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
						field.append(QUOTE);
						i++;
					} else if (c == QUOTE) {
						quoted = false;
					} else {
						field.append(c);
					}
				} else if (c == QUOTE) {
					quoted = true;
				} else if (c == separator) {
					fields.add(field.toString());
					field.setLength(0);
				} else {
					field.append(c);
				}
			}
			if (!quoted)
				break;
			// a quoted field goes on in the next line
			line = reader.readLine();
			if (line == null)
				break;
			field.append('\n');
		}
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}

	private static String number(String text) {
		return text == null || text.trim().length() == 0 ? null : text.trim().replace(',', '.');
	}

	public static Date getDate(String text) {
		return text == null ? null : Util.getDate(text.trim());
	}

	public static Double getDouble(String text) {
		String number = number(text);
		return number == null ? null : Double.valueOf(number);
	}

	public static Float getFloat(String text) {
		String number = number(text);
		return number == null ? null : Float.valueOf(number);
	}

	public static Integer getInteger(String text) {
		String number = number(text);
		return number == null ? null : Integer.valueOf(number);
	}

	public static Long getLong(String text) {
		String number = number(text);
		return number == null ? null : Long.valueOf(number);
	}

	public static Short getShort(String text) {
		String number = number(text);
		return number == null ? null : Short.valueOf(number);
	}

	/**
	 * "true" or "1" is true, any other text false, and empty text the given default.
	 */
	public static Boolean getBoolean(String text, boolean defaultValue) {
		if (text == null || text.trim().length() == 0)
			return defaultValue;
		return "true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim());
	}
}
