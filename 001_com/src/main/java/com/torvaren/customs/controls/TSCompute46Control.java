package com.torvaren.customs.controls;

import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;

import org.configurator.Instance;

/**
 * Графа 46. Статистическая стоимость товара в долларах США по курсу декларации
 * (currencyExchangeUSD), computed as DTWareControl checks it.
 */
public class TSCompute46Control {

	private static final int COST_SCALE = 2;

	private static final int CURRENCY_SCALE = 4;

	/**
	 * Sets statisticCost of the ware of the form; nothing is set without a USD rate. For cost
	 * method "6" it is the customs value (box 45) in USD. Otherwise it is the invoice cost at the
	 * declaration's rate plus the box 46 costs and the other corrections, in USD.
	 */
	public static void compute(Form form) {
		Instance ware = form.getInstance();
		if (!Util.isAvailable(ware.getType(), "statisticCost")) {
			return;
		}
		Instance decl = (Instance) Util.get(ware, "declaration");
		BigDecimal curUSD = Util.getBigDecimal(decl, "currencyExchangeUSD.currency", CURRENCY_SCALE);
		if (MathUtil.isNullOrZero(curUSD)) {
			return;
		}
		int scale = CurrencyUtil.getDefaultCurrencyScale(decl);
		BigDecimal stat;
		if (Util.isAvailable(ware.getType(), "costMethod.code") && "6".equals(Util.get(ware, "costMethod.code"))) {
			stat = Util.getBigDecimal(ware, "customCost").setScale(scale, BigDecimal.ROUND_HALF_UP)
					.divide(curUSD, COST_SCALE, BigDecimal.ROUND_HALF_UP);
		} else {
			BigDecimal base = TSCompute45Control.getCost(ware, decl, (String) Util.get(decl, "currency.code"),
					Util.getBigDecimal(decl, "currencyExchange.currency", CURRENCY_SCALE), Util.getBigDecimal(decl, "currencyRatio"));
			if (base == null) {
				return;
			}
			stat = base.add(TSCompute45Control.getSum(ware, "transportation46Cost"))
					.add(TSCompute45Control.getSum(ware, "insurance46Cost"))
					.add(TSCompute45Control.getSum(ware, "shipment46Cost"))
					.setScale(scale, BigDecimal.ROUND_HALF_UP)
					.add(TSCompute45Control.getSum(ware, "anotherCorrections"))
					.setScale(scale, BigDecimal.ROUND_HALF_UP)
					.divide(curUSD, COST_SCALE, BigDecimal.ROUND_HALF_UP);
		}
		Util.set(ware, Double.valueOf(stat.doubleValue()), "statisticCost");
	}
}
