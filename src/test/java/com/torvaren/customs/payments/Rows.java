package com.torvaren.customs.payments;

import com.torvaren.customs.Database;

/**
 * Test data of the EC, EPI and payment-order tests: the data files of payments/ (one statement a
 * line); the steps are Data's.
 */
final class Rows {

	private Rows() {
	}

	static void load(String... files) throws Exception {
		for (String file : files) {
			Database.script("/payments/" + file + ".sql");
		}
	}

	/** The tariff of 2021 and the general tax rate (a stored setting), for the EC and EPI tests. */
	static void tariff() throws Exception {
		load("ec-epi-tariff");
		Database.update("insert into SettingsValue (id, name, value) values (9182500099, 'customs.tax.factor', '01.01.2019=20')");
	}
}
