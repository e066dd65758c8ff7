package com.torvaren.customs.condition.activity;

import java.util.Map;

import org.configurator.Instance;

/**
 * Gives a new DCC2 declaration its number in the program ("dccNumber"), made as the
 * registration number of the other kinds (see SetRegistrationNumber); one that has a number
 * keeps it.
 */
public class SetDcc2Number {

	public static void set(Instance dec, Map<String, String> settings) {
		SetRegistrationNumber.set(dec, settings, false, "dccNumber");
	}
}
