/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common:dans-dbf-lib), which no registry serves:
 * the few members the CsvJdbc driver (org.relique.jdbc.dbf.DbfReader) reaches by reflection to
 * read dBase tables. See Table.
 */
package nl.knaw.dans.common.dbflib;

/**
 * A field (column) of a dBase table, as its header describes it.
 */
public class Field {

	private final String name;

	private final Type type;

	private final int length;

	Field(String name, Type type, int length) {
		this.name = name;
		this.type = type;
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public int getLength() {
		return length;
	}
}
