package com.torvaren.customs.journals;

import com.torvaren.customs.Database;

/**
 * Puts the input of the journals tests into the started program's database: journals/NAME.sql,
 * one statement a line ("--" lines are comments). The ids (811...) stay clear of the ones the
 * program makes. A test loads its rows before it logs in, so its session reads them fresh.
 */
final class Sql {

	private Sql() {
	}

	static void load(String name) throws Exception {
		Database.script("/journals/" + name + ".sql");
	}
}
