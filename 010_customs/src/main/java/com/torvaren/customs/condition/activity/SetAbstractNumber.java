package com.torvaren.customs.condition.activity;

import java.util.Map;

import org.configurator.Instance;

/**
 * Numbers a document of any kind before it is printed, from the user's settings (see
 * SetSettings.get). The number is made as for copied and imported documents.
 */
public class SetAbstractNumber {

	public static void set(Instance dec, Map<String, String> settings) {
		SetRegistrationNumber.set(dec, settings);
	}
}
