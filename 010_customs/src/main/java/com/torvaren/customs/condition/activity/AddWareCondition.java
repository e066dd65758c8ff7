package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Date;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

/**
 * Fills a ware just added to the "wares" of its declaration: its number (wareIndex, the count of
 * the declaration's wares, so the new last one) and, where its kind has it, the date its rates
 * and payments are taken on (liabilityDate, the working date); then stores it.
 */
public class AddWareCondition {

	public static void set(TypeFactory fac, Form form, Date date) {
		Instance ware = form.getInstance();
		Type type = ware.getType();
		if (Util.isAvailable(type, "declaration") && Util.isAvailable(type, "wareIndex")) {
			Instance dec = (Instance) Util.get(ware, "declaration");
			if (dec != null) {
				Util.set(ware, new Short((short) Util.getCollectionSize(dec, "wares")), "wareIndex");
			}
		}
		if (Util.isAvailable(type, "liabilityDate")) {
			Util.set(ware, date, "liabilityDate");
		}
		ware.store();
	}
}
