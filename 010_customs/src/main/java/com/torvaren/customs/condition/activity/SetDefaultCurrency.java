package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;

import java.util.Date;

import org.configurator.Instance;

/**
 * Sets the currency of a document's customs value to the national currency on a date: the
 * "CustCostCurrencyCode" of the declarations (DT, KDT, TD) and the "CurrencyCode" of the customs
 * value declarations (DTS), where the kind has it.
 */
public class SetDefaultCurrency {

	private static final String[] SLOTS = {"CustCostCurrencyCode", "CurrencyCode"};

	public static void set(Instance dec, Date date) {
		String code = CurrencyUtil.getDefaultCurrencyCode(date);
		for (String slot : SLOTS) {
			if (Util.isAvailable(dec.getType(), slot + ".code")) {
				Util.set(dec, code, slot + ".code");
				if (Util.isAvailable(dec.getType(), slot + ".alpha3")) {
					Util.set(dec, "933".equals(code) ? "BYN" : "BYR", slot + ".alpha3");
				}
			}
		}
	}
}
