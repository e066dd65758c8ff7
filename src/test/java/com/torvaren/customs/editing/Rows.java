package com.torvaren.customs.editing;

import com.torvaren.customs.Database;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Puts the input of the editing tests into the started program's database: the SQL files under
 * src/test/resources/editing, one statement a line. Their ids (707...) stay clear of the ones the
 * program makes. A test loads its rows before it logs in, so its session reads them fresh.
 */
final class Rows {

	private Rows() {
	}

	/** Runs the statements of the file editing/NAME.sql. */
	static void load(String name) throws Exception {
		try (InputStream in = Rows.class.getResourceAsStream("/editing/" + name + ".sql")) {
			run(new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n"));
		}
	}

	/** Runs the statements; lines starting with "--" are comments. */
	static void run(String... statements) throws Exception {
		for (String sql : statements) {
			sql = sql.replaceAll("(?m)^--.*$", "").trim();
			if (sql.length() > 0) {
				Database.update(sql.endsWith(";") ? sql.substring(0, sql.length() - 1) : sql);
			}
		}
	}
}
