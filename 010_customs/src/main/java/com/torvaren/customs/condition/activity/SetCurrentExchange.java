package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.Util;

import java.util.Collection;
import java.util.Date;

import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

/**
 * Puts the exchange rates valid on a date (CurrencyExchangeClassifier, "OnOff" filter) into a
 * document, where its kind has the slot: "currencyExchangeEUR" and "currencyExchangeUSD", and the
 * euro rate on the declaration date "currencyExchangeEUROnDeclDate". A rate the classifier does
 * not hold for the date is left empty.
 */
public class SetCurrentExchange {

	private static final String EUR = "978";

	private static final String USD = "840";

	public static void set(Instance dec, Date date) {
		set(dec, EUR, date, "currencyExchangeEUR");
		set(dec, USD, date, "currencyExchangeUSD");
	}

	public static void setExchangeEUROnDeclDate(Instance dec, Date date) {
		set(dec, EUR, date, "currencyExchangeEUROnDeclDate");
	}

	private static void set(Instance dec, String code, Date date, String slot) {
		String path = slot + ".currency";
		if (!Util.isAvailable(dec.getType(), path)) {
			return;
		}
		PredictableType type = (PredictableType) TypeFactory.newInstance().getType("CurrencyExchangeClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		Collection<Instance> col = type.filterByExample("OnOff", ex).getInstances();
		Util.set(dec, col.isEmpty() ? null : Util.get(col.iterator().next(), "currency"), path);
	}
}
