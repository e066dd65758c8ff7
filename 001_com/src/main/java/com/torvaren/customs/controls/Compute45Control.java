package com.torvaren.customs.controls;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;

import org.configurator.Instance;

/**
 * Графа 45 товара, импортированного из файла: фактурная стоимость * курс декларации / количество
 * единиц валюты плюс расходы по графе 45 (as TSCompute45Control, without the payment look-up and
 * box 46).
 */
public class Compute45Control {

	public static void compute(Form form) {
		Instance ware = form.getInstance();
		if (!Util.isAvailable(ware.getType(), "customCost")) {
			return;
		}
		Instance decl = (Instance) Util.get(ware, "declaration");
		BigDecimal cost = TSCompute45Control.getCustomCost(ware, decl, (String) Util.get(decl, "currency.code"),
				Util.getBigDecimal(decl, "currencyExchange.currency", 4), Util.getBigDecimal(decl, "currencyRatio"));
		if (cost != null) {
			Util.set(ware, Double.valueOf(cost.doubleValue()), "customCost");
		}
	}
}
