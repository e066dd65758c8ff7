package com.torvaren.customs.activity.fccp;

import com.torvaren.customs.util.Util;

import org.configurator.Instance;

/**
 * The method of determining the customs value of an FCCP declaration, from those of its wares:
 * their method when they all have the same one, "*" when they differ, none when no ware has one.
 */
public class FccpSetCostMethod {

	public static void set(Instance declaration) {
		String method = null;
		for (Instance ware : Util.getCollection(declaration, "wares")) {
			String code = (String) Util.get(ware, "costMethod.code");
			if (code == null || code.length() == 0)
				continue;
			if (method == null)
				method = code;
			else if (!method.equals(code))
				method = "*";
		}
		Util.set(declaration, method, "costMethod.code");
	}
}
