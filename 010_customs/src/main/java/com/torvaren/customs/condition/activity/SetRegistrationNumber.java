package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.AbstractNumber;
import com.torvaren.customs.util.Util;

import java.util.Map;

import org.configurator.Instance;

/**
 * Gives a new document of a kind that has a registration number ("registrationNumber") its number
 * in the program: the number's first part and, as its last six digits, the document's id (see
 * AbstractNumber). The first part is kept from the number the document has; a document without
 * one takes the client's tax number (setting UUID) and a slash.
 */
public class SetRegistrationNumber extends AbstractNumber {

	private static final String NAME = "registrationNumber";

	/**
	 * A document that already has a number keeps it.
	 */
	public static void set(Instance dec, Map<String, String> settings) {
		set(dec, settings, false);
	}

	/**
	 * With renew (a copy) the number is made anew even when the document has one. Nothing is set
	 * on a kind without a registration number or on a document that is not stored yet.
	 */
	public static void set(Instance dec, Map<String, String> settings, boolean renew) {
		set(dec, settings, renew, NAME);
	}

	/**
	 * The same for a kind that keeps its number in another attribute (SetDcc1Number ...).
	 */
	static void set(Instance dec, Map<String, String> settings, boolean renew, String name) {
		if (!Util.isAvailable(dec.getType(), name) || dec.id() == null) {
			return;
		}
		String reg = (String) Util.get(dec, name);
		if (reg != null && reg.length() > 6 && !renew) {
			return;
		}
		String first;
		if (reg != null && reg.length() > 6) {
			first = reg.substring(0, reg.length() - 6);
		} else {
			String unp = settings == null ? null : settings.get("UUID");
			first = (unp == null ? "" : unp) + "/";
		}
		Util.set(dec, first + new SetRegistrationNumber().zeroes(String.valueOf(Math.abs(dec.id()))), name);
	}
}
