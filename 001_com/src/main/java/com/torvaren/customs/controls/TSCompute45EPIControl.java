package com.torvaren.customs.controls;

import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Date;

import org.configurator.Instance;
import org.hibernate.Session;

/**
 * Таможенная стоимость товара ЭПИ = фактурная стоимость * курс валюты товара / количество единиц
 * валюты на дату декларации. Callers that run it for many wares set ctx first.
 */
public class TSCompute45EPIControl {

	private static final int CURRENCY_SCALE = 4;

	/**
	 * The context of the last computation.
	 */
	public static Context ctx;

	/**
	 * Sets customCost of the ware of the form from its invoice cost and currency (currencyCode)
	 * at the rate on the declaration date of its consignment; nothing is set without a cost or a
	 * rate.
	 */
	public static void compute(Context ctx, Session session, Form form) {
		TSCompute45EPIControl.ctx = ctx;
		Instance ware = form.getInstance();
		Instance decl = (Instance) Util.get(ware, "wareConsignment.declaration");
		String code = (String) Util.get(ware, "currencyCode.code");
		Date date = CurrencyUtil.getDefaultCurrencyDate(decl);
		Instance ex = CurrencyExchange.find(ctx, code, date);
		BigDecimal cost = TSCompute45Control.getCost(ware, decl, code, Util.getBigDecimal(ex, "currency", CURRENCY_SCALE),
				TSCompute45Control.getRatio(ex, code, date));
		if (cost != null) {
			Util.set(ware, Double.valueOf(cost.doubleValue()), "customCost");
			ware.store();
		}
	}

	/**
	 * The wares of an EPI declaration are always computed in their own currencies.
	 */
	public static void computeDifferentWaresCurrencies(Session session, Context ctx, Form form) {
		compute(ctx, session, form);
	}
}
