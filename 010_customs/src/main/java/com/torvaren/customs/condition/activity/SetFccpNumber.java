package com.torvaren.customs.condition.activity;

import java.util.Map;

import org.configurator.Instance;

/**
 * Gives a new FCCP declaration its number in the program ("fccpInternalNumber"), made as the
 * registration number of the other kinds (see SetRegistrationNumber); one that has a number
 * keeps it.
 */
public class SetFccpNumber {

	public static void set(Instance dec, Map<String, String> settings) {
		SetRegistrationNumber.set(dec, settings, false, "fccpInternalNumber");
	}
}
