/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common:dans-dbf-lib), which no registry serves:
 * the few members the CsvJdbc driver (org.relique.jdbc.dbf.DbfReader) reaches by reflection to
 * read dBase tables. See Table.
 */
package nl.knaw.dans.common.dbflib;

/**
 * The kind of a dBase field, by its type letter; the names are the ones the JDBC driver maps to
 * SQL types.
 */
public enum Type {
	CHARACTER, NUMBER, FLOAT, LOGICAL, DATE;

	static Type of(char letter) {
		switch (letter) {
		case 'N':
			return NUMBER;
		case 'F':
			return FLOAT;
		case 'L':
			return LOGICAL;
		case 'D':
			return DATE;
		default:
			return CHARACTER;
		}
	}
}
