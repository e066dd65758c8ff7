package com.torvaren.customs.controls;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.util.Collection;
import java.util.Date;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

/**
 * Exchange rates of the currency classifier (CurrencyExchangeClassifier): the record of a currency
 * in force on a date.
 */
public class CurrencyExchange {

	/**
	 * The rate of the currency with the digit code in force on the date, or null.
	 */
	public static Instance find(Context ctx, String code, Date date) {
		return getCurrencyExchange(code, date, ctx.getTypeFactory().getType("CurrencyExchangeClassifier"));
	}

	/**
	 * The record of the exchange rate type for the digit code in force on the date, or null. When
	 * several records are in force, the one that starts last wins.
	 */
	public static Instance getCurrencyExchange(String code, Date date, Type type) {
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		// The "OnOffSpecial" filter orders by onDate, so the last record is the latest one.
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOffSpecial", ex).getInstances();
		Instance result = null;
		for (Instance in : col) {
			result = in;
		}
		return result;
	}
}
