package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.Util;

import org.configurator.Instance;

/**
 * The outgoing number of the request made of a preliminary information (EPI) document
 * ("outNumberRequest"): the document's own outgoing number.
 */
public class SetEPIOutNumberRequest {

	public static void set(Instance dec) {
		Util.set(dec, Util.get(dec, "outNumber"), "outNumberRequest");
	}
}
