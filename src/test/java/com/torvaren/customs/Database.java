package com.torvaren.customs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows the started program leaves in its database, through the Derby network server
 * that the program's Derby opens on loopback (setting customs.db.url).
 */
public class Database {

	public static final String URL = System.getProperty("customs.db.url", "jdbc:derby://localhost:1528/customs");

	/** Runs an insert, update or delete (test data) and returns the number of rows. */
	public static int update(String sql, Object... parameters) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "dbo", "dbo");
				PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				st.setObject(i + 1, parameters[i]);
			}
			return st.executeUpdate();
		}
	}

	/**
	 * Runs the statements of a test resource, one a line; lines starting with "--" are comments,
	 * and a closing ";" is dropped.
	 */
	public static void script(String resource) throws Exception {
		try (InputStream in = Database.class.getResourceAsStream(resource)) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("--")) {
					update(line.endsWith(";") ? line.substring(0, line.length() - 1) : line);
				}
			}
		}
	}

	/** The first column of the first row of a query, null when there is none. */
	public static Object value(String sql, Object... parameters) throws Exception {
		List<Object[]> rows = rows(sql, parameters);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/**
	 * The value of a query (see value), read again until it is the expected value or 20 seconds
	 * have passed: a command that writes its own answer (JSON, a file, a print) commits its
	 * transaction only after the client has that answer.
	 */
	public static Object await(Object expected, String sql, Object... parameters) throws Exception {
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(100)) {
			Object value = value(sql, parameters);
			if (java.util.Objects.equals(expected, value) || System.currentTimeMillis() > end) {
				return value;
			}
		}
	}

	/** The rows of a query as text: their columns joined by " ", the rows by the separator. */
	public static String text(String separator, String sql, Object... parameters) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Object[] row : rows(sql, parameters)) {
			b.append(b.length() > 0 ? separator : "");
			for (int i = 0; i < row.length; i++) {
				b.append(i > 0 ? " " : "").append(row[i]);
			}
		}
		return b.toString();
	}

	/** The rows of a query, each as the array of its columns. */
	public static List<Object[]> rows(String sql, Object... parameters) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "dbo", "dbo");
				PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				st.setObject(i + 1, parameters[i]);
			}
			List<Object[]> rows = new ArrayList<Object[]>();
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					Object[] row = new Object[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
			return rows;
		}
	}
}
