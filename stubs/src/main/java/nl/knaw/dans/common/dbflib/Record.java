/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common:dans-dbf-lib), which no registry serves:
 * the few members the CsvJdbc driver (org.relique.jdbc.dbf.DbfReader) reaches by reflection to
 * read dBase tables. See Table.
 */
package nl.knaw.dans.common.dbflib;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * One row of a dBase table: the text of each field, read as the field's type.
 */
public class Record {

	private final Map<String, Field> fields;

	private final Map<String, String> values;

	Record(Map<String, Field> fields, Map<String, String> values) {
		this.fields = fields;
		this.values = values;
	}

	/**
	 * The value of the named field: a String (CHARACTER), a Double (NUMBER, FLOAT), a Boolean
	 * (LOGICAL) or a java.util.Date (DATE); null for an empty number, date or logical value.
	 */
	public Object getTypedValue(String name) {
		Field field = fields.get(name.toUpperCase());
		if (field == null) {
			throw new IllegalArgumentException("No field " + name);
		}
		String text = values.get(field.getName());
		String trimmed = text.trim();
		switch (field.getType()) {
		case NUMBER:
		case FLOAT:
			return trimmed.length() == 0 ? null : Double.valueOf(new BigDecimal(trimmed).doubleValue());
		case LOGICAL:
			return trimmed.length() == 0 || "?".equals(trimmed) ? null : Boolean.valueOf("TtYy".indexOf(trimmed.charAt(0)) >= 0);
		case DATE:
			if (trimmed.length() == 0) {
				return null;
			}
			try {
				return new SimpleDateFormat("yyyyMMdd").parse(trimmed);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Not a date in " + name + ": " + trimmed, e);
			}
		default:
			return text;
		}
	}
}
