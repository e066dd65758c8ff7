package com.torvaren.customs.controls;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.util.Collection;
import java.util.Date;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

/**
 * Currencies of the currency classifier (CurrencyClassifier).
 */
public class Currency {

	/**
	 * The currency with the digit code in force on the date, or null. When several records are
	 * in force, the one that starts last wins.
	 */
	public static Instance find(Context ctx, String code, Date date) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		// The "OnOff2" filter compares the code exactly and orders the records of a code by onDate
		// descending.
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff2", ex).getInstances();
		return col.isEmpty() ? null : col.iterator().next();
	}
}
