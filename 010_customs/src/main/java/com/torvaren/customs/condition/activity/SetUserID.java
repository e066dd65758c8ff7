package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.Util;

import org.configurator.Instance;

/**
 * Marks a new document as made by the given user.
 */
public class SetUserID {

	public static void set(Instance dec, Instance user) {
		Util.set(dec, user, "userID");
	}
}
