package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Form;

import org.configurator.Instance;

/**
 * Numbers a consignment just added to preliminary information, unless its number (sortIndex) is
 * given: the count of the declaration's consignments, so the new last one; then stores it.
 */
public class EpiAddWareConsignmentCondition {

	public static void set(Form form) {
		Instance consignment = form.getInstance();
		Instance dec = (Instance) Util.get(consignment, "declaration");
		if (Util.get(consignment, "sortIndex") == null && dec != null) {
			Util.set(consignment, new Short((short) Util.getCollectionSize(dec, "wareConsignment")), "sortIndex");
		}
		consignment.store();
	}
}
