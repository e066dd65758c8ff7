package com.torvaren.customs.editing;

import com.torvaren.customs.Database;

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
		Database.script("/editing/" + name + ".sql");
	}
}
