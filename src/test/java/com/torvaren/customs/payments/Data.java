package com.torvaren.customs.payments;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import static org.junit.Assert.assertEquals;

/**
 * The input of DtPaymentsTest and PaymentControlsTest: the tariff of PaymentsTest
 * (payments/tariff.sql), the general tax rate, the refinancing rates of 2019 (payments/rates.sql;
 * other tests replace the stored rates) and the files payments/NAME.sql (one statement a line, ids
 * from 9182400000). The shared rows are loaded when missing, whichever class comes first.
 */
final class Data {

	private Data() {
	}

	/** The tariff and the tax rate if not there yet, then the files. */
	static void load(String... names) throws Exception {
		if (Database.rows("select id from Instance where id = 9181400001").isEmpty()) {
			Database.script("/payments/tariff.sql");
		}
		if (Database.rows("select id from SettingsValue where name = 'customs.tax.factor'").isEmpty()) {
			Database.update("insert into SettingsValue (id, name, value) values (9182400099, 'customs.tax.factor', '01.01.2019=20')");
		}
		if (Database.rows("select id from RefinancingRate where id = 9182400071").isEmpty()) {
			Database.script("/payments/rates.sql");
		}
		for (String name : names) {
			Database.script("/payments/" + name + ".sql");
		}
	}

	/** A new session with the document open in the context cid. */
	static Client open(String type, long id, String cid) throws Exception {
		Client c = Client.admin();
		ok(c, "edit", "cid", cid, "typeName", type, "iid", String.valueOf(id));
		return c;
	}

	/** Runs the command and expects it to succeed; returns the answer. */
	static String ok(Client c, String cmd, String... parameters) throws Exception {
		String answer = c.call(cmd, parameters);
		assertEquals(cmd + ": " + answer, 200, c.status());
		return answer;
	}

	/** The rows of the query as "a b, c d". */
	static String rows(String sql, Object... parameters) throws Exception {
		return Database.text(", ", sql, parameters);
	}
}
