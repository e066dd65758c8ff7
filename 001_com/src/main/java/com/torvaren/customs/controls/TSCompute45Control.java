package com.torvaren.customs.controls;

import com.torvaren.customs.control.common.CheckSpecificPayments;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Date;

import org.configurator.Instance;
import org.hibernate.Session;

/**
 * Графа 45. Таможенная стоимость товара = фактурная стоимость * курс / количество единиц валюты
 * плюс расходы по графе 45 и прочие корректировки, as DTWareControl checks it; box 46 follows
 * (TSCompute46Control). Callers that use compute(Session, Form) set ctx first.
 */
public class TSCompute45Control {

	private static final int COST_SCALE = 2;

	private static final int CURRENCY_SCALE = 4;

	/**
	 * The context of the last computation; compute(Session, Form) uses it.
	 */
	public static Context ctx;

	public static void compute(Session session, Form form) {
		compute(ctx, session, form);
	}

	/**
	 * Computes the ware of the form (a ware form or a ware collection form at its current ware)
	 * at the rate and the currency quantity of its declaration.
	 */
	public static void compute(Context ctx, Session session, Form form) {
		TSCompute45Control.ctx = ctx;
		Instance ware = form.getInstance();
		Instance decl = (Instance) Util.get(ware, "declaration");
		compute(session, ware, decl, (String) Util.get(decl, "currency.code"),
				Util.getBigDecimal(decl, "currencyExchange.currency", CURRENCY_SCALE), Util.getBigDecimal(decl, "currencyRatio"));
	}

	/**
	 * Computes the ware of the form at the rate of its own currency (currencyCode) on the
	 * declaration date, for declarations whose wares are in different currencies.
	 */
	public static void computeDifferentWaresCurrencies(Session session, Context ctx, Form form) {
		TSCompute45Control.ctx = ctx;
		Instance ware = form.getInstance();
		Instance decl = (Instance) Util.get(ware, "declaration");
		String code = (String) Util.get(ware, "currencyCode.code");
		Date date = CurrencyUtil.getDefaultCurrencyDate(decl);
		Instance ex = CurrencyExchange.find(ctx, code, date);
		compute(session, ware, decl, code, Util.getBigDecimal(ex, "currency", CURRENCY_SCALE), getRatio(ex, code, date));
	}

	/**
	 * The currency quantity of the rate: its scale, or the quantity of the currency when the
	 * rate has none.
	 */
	static BigDecimal getRatio(Instance ex, String code, Date date) {
		Integer scale = (Integer) Util.get(ex, "scale");
		if (scale == null || scale == 0) {
			scale = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode(code, date);
		}
		return new BigDecimal(scale + "");
	}

	/**
	 * The invoice cost of the ware in the national currency, rounded to its scale: invoiceCost /
	 * ratio * rate; the national currency has rate and ratio 1. Null when the cost, the rate or
	 * the ratio is zero or missing.
	 */
	static BigDecimal getCost(Instance ware, Instance decl, String currencyCode, BigDecimal rate, BigDecimal ratio) {
		if (CurrencyUtil.isDefaultCurrency(currencyCode)) {
			rate = BigDecimal.ONE;
			ratio = BigDecimal.ONE;
		}
		BigDecimal invoiceCost = Util.getBigDecimal(ware, "invoiceCost", COST_SCALE);
		if (MathUtil.isNullOrZero(rate) || MathUtil.isNullOrZero(ratio) || MathUtil.isNullOrZero(invoiceCost)) {
			return null;
		}
		return invoiceCost.divide(ratio, MathUtil.MATH_CONTEXT).multiply(rate)
				.setScale(CurrencyUtil.getDefaultCurrencyScale(decl), BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * The customs value: the invoice cost in the national currency (getCost) plus the box 45
	 * transportation, insurance and shipment costs and the other corrections of the ware.
	 */
	static BigDecimal getCustomCost(Instance ware, Instance decl, String currencyCode, BigDecimal rate, BigDecimal ratio) {
		BigDecimal cost = getCost(ware, decl, currencyCode, rate, ratio);
		if (cost == null) {
			return null;
		}
		return cost.add(getSum(ware, "transportationCost"))
				.add(getSum(ware, "insuranceCost"))
				.add(getSum(ware, "shipmentCost"))
				.add(getSum(ware, "anotherCorrections"));
	}

	/**
	 * The sum at the path in 2 decimals; 0 when it is empty or the ware type has no such field.
	 */
	static BigDecimal getSum(Instance ware, String path) {
		return Util.isAvailable(ware.getType(), path) ? Util.getBigDecimal(ware, path, COST_SCALE) : BigDecimal.ZERO;
	}

	/**
	 * Box 45 is left empty for wares whose duties do not depend on the customs value
	 * (CheckSpecificPayments) and kept for cost method "6"; box 46 is computed in any case.
	 */
	private static void compute(Session session, Instance ware, Instance decl, String currencyCode, BigDecimal rate, BigDecimal ratio) {
		boolean method6 = Util.isAvailable(ware.getType(), "costMethod.code") && "6".equals(Util.get(ware, "costMethod.code"));
		if (!method6 && Util.isAvailable(ware.getType(), "customCost")) {
			BigDecimal cost = getCustomCost(ware, decl, currencyCode, rate, ratio);
			if (!CheckSpecificPayments.check(session, ware)) {
				Util.set(ware, null, "customCost");
			} else if (cost != null) {
				Util.set(ware, Double.valueOf(cost.doubleValue()), "customCost");
			}
		}
		TSCompute46Control.compute(new Form(ware.getType(), ware));
		ware.store();
	}
}
