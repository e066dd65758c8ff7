/*
 * Computes customs cost for either a ware or an individual waybill, stores it on the instance and
 * returns it as a choice. All three entry points lead to computeForm, which picks the calculation
 * from the suffix of the instance's type name. The Struts control and compute(Context, Form) also
 * store their context in the static field that compute(Form) uses. A ware's cost is rate divided
 * by scale, times invoice cost. A waybill's cost is the sum of its wares' stored costs, so the
 * wares must be computed before the waybill.
 */
package com.torvaren.customs.controls.ec;

import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.CurrencyExchange;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class CumputeCustomCost implements Control {

	/**
	 * compute(Form) reads this shared field, so its callers set it before calling
	 * compute(Form).
	 */
	public static Context ctx;
	
	public CumputeCustomCost() {
	}

	/* (non-Javadoc)
	 * @see com.torvaren.customs.controls.Control#control(com.torvaren.ujs.engine.Context, org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.torvaren.customs.util.Parameters)
	 */
	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Form form = (Form)ctx.getSessionObject("_form");
		form.update(param);
		CumputeCustomCost.ctx = ctx;
		return computeForm(ctx, form);
	}

	public static JSONDefinition compute(Context ctx, Form form) {
		CumputeCustomCost.ctx = ctx;
		return computeForm(ctx, form);
	}

	public static JSONDefinition compute(Form form) {
		return computeForm(ctx, form);
	}

	private static JSONDefinition computeForm(Context ctx, Form form) {
		JSONDefinition def = new JSONDefinition();
		Instance ins = form.getInstance();
		// A missing instance, type or name, or a type name that ends in neither suffix, gives an
		// empty result.
		if (ins != null && ins.getType() != null && ins.getType().getName() != null) {
			String typeName = ins.getType().getName();
			if (typeName.endsWith("Ware")) {
				return computeWare(ctx, ins);
			} else if (typeName.endsWith("IndividualWaybill")) {
				return computeWaybill(ins);
			}
		}
		return def;
	}

	
	/**
	 * Таможенная стоимость = Курс валюты / масштаб * стоимость по счету
	 * @param ware
	 * @return
	 */
	private static JSONDefinition computeWare(Context ctx, Instance ware) {
		JSONDefinition jsonDefinition = new JSONDefinition();
		Instance declaration = (Instance)Util.get(ware, "declaration");
		// Without a declaration date no rate can be looked up, so an empty result is returned and
		// customCost is left unchanged.
		if (Util.isEmptyOrNull(declaration, "declarationDate")) {
			return jsonDefinition;
		}

		Date date = (Date) Util.get(declaration, "declarationDate");
		String currencyCode = (String) Util.get(ware, "currencyCode.code");

		Instance ex = CurrencyExchange.find(ctx, currencyCode, date);
		Integer ratio = (Integer)Util.get(ex, "scale");
		// A scale of null or zero on the exchange record is replaced by CurrencyUtil's quantity
		// for the code, so the record's zero scale is not used as a divisor.
		if (ratio == null || ratio == 0) {
			ratio = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode(currencyCode, date);
		}
		Double rate = (Double)Util.get(ex, "currency");
		// The default currency forces a rate of 1 whatever the record says. This test reads
		// "currency.code", while the lookup above used "currencyCode.code".
		if (CurrencyUtil.isDefaultCurrency((String)Util.get(ware, "currency.code"))) {
			rate = 1d;
		}
		// A missing or zero rate, like a missing or zero invoice below, returns an empty result
		// and stores nothing.
		if (rate == null || rate == 0) {
			return jsonDefinition;
		}
		
		Double invoice = (Double)Util.get(ware, "invoiceCost");
		if (invoice == null || invoice == 0) {
			return jsonDefinition;
		}
		// Each BigDecimal is built from the printed form of its Double, so 92.5 stays exactly
		// 92.5. With rate 92.5, scale 100 and invoice 2000, an exact quotient gives 0.925 × 2000 =
		// 1850.000, and that is then rounded HALF_UP to the default currency scale.
		BigDecimal res = new BigDecimal(rate + "");
		res = MathUtil.divideAsIs(res, new BigDecimal(ratio + ""));
		res = res.multiply(new BigDecimal(invoice + ""));
		res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(declaration), RoundingMode.HALF_UP);
		// The instance keeps a Double, while the choice carries the rounded BigDecimal.
		Util.set(ware, new Double(res.doubleValue()), "customCost");
		ware.store();
		Choice ch = new Choice();
		ch.add("customCost", "", res, 0);
		jsonDefinition.addChoice(ch);
		return jsonDefinition;
	}
	
	/**
	 * Таможенная стоимость проездных = Таможенная стоимость товаров проставленных в проездном
	 * @param waybill
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static JSONDefinition computeWaybill(Instance waybill) {
		JSONDefinition jsonDefinition = new JSONDefinition();
		Collection<Instance> wares = Util.getCollection(waybill, "wares");
		BigDecimal commonCustomsCost = BigDecimal.ZERO;
		if (wares != null && !wares.isEmpty()) {
			for(Instance ware : wares) {
				// Wares with no customCost are skipped. A null or empty wares collection still
				// stores a total of 0.
				Double customsCostDouble = (Double) Util.get(ware, "customCost");
				if (customsCostDouble == null) {
					continue;
				}
				// valueOf uses the Double's printed form, so costs 100.5 and 200.25 add up to
				// exactly 300.75.
				BigDecimal customsCost = BigDecimal.valueOf(customsCostDouble.doubleValue());
				commonCustomsCost = commonCustomsCost.add(customsCost);
			}
		}
		Util.set(waybill, commonCustomsCost.doubleValue(), "customCost");
		waybill.store();
		Choice ch = new Choice();
		ch.add("customCost", "", commonCustomsCost, 0);
		jsonDefinition.addChoice(ch);
		return jsonDefinition;
	}
}
