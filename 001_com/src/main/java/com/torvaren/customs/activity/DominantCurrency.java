/*
 * Converts a declaration's wares and totals to euro, code 978. process takes the declaration from
 * the form instance, or from its "declaration" property when typeName is "wares", and passes its
 * wares and date to recalcToDominantCurrency. getDominantCurrencyExchange sums each currency's
 * ruble value and finds the exchange record of the largest; that record is only checked for null,
 * and the target currency stays 978. For each ware the original currency and cost are saved as
 * contract values, and non-euro costs are converted by recalc. TSCompute45Control is then run on
 * every ware, and the invoice and customs costs are summed into the declaration and its first
 * consignment.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.controls.CurrencyExchange;
import com.torvaren.customs.controls.TSCompute45Control;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

/**
 * Пересчитать товары и итоги декларации в евро (код 978)
 * 
 */
public class DominantCurrency implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		
		Form form = (Form) ctx.getSessionObject("_form");
		
		String typeName = param.getParameterValue("typeName");
		Session session = (Session)request.getSession().getAttribute("hibernate_session");
		
		Instance decl = "wares".equals(typeName) ? (Instance) Util.get(form.getInstance(), "declaration") : form.getInstance();
		Collection<Instance> wares = (Collection<Instance>) Util.get(decl, "wares");
		Date date = (Date)Util.get(decl, "declarationDate");
		// The outcome is printed; a failure ends the request with its error, and its transaction is
		// rolled back.
		if (recalcToDominantCurrency(session, ctx, wares, date)) {
			System.out.println("Recalc completed successfully");
		} else {
			System.out.println("Error during recalc currencies operation");
		}
	}
	
	public static boolean recalcToDominantCurrency(Session session, Context ctx, Collection<Instance> wares, Date date) throws Exception {
		// For an empty ware collection this is null, and false is returned before anything is
		// changed.
		Instance DOMINANT = getDominantCurrencyExchange(ctx, wares, date);
		if (DOMINANT == null) {
			return false;
		}
		try {
			// Euro rate and scale, the number of units the rate is quoted for, on the declaration
			// date; both are used in recalc for every ware.
			Double dominantCurrency = Util.getCurrencyValueByDate(ctx, "978", date).doubleValue();
			Integer dominantScale = Util.getCurrencyScaleByDate(ctx, "978", date);

			Instance dec = null;
			Instance wareConsignment = null;
			Double totalCost = 0.0d;
			Double totalCustomCost = 0.0d;
			for (Instance ware : wares) {
				// The declaration of the first ware is switched to euro once, and it later
				// receives the totals summed over all wares.
				if (dec == null) {
					dec = (Instance) Util.get(ware, "declaration");
					
					/* Изменяем валюту декларации */						
					Util.set(dec, "978", "currency.code");
					Util.set(dec, "EUR", "currency.alpha3");
					Util.set(dec, dominantCurrency, "currencyExchange.currency");
					Util.set(dec, dominantScale, "currencyRatio");
					dec.store();
				}
				
				if (wareConsignment == null) {
					// берем первую отгрузку декларации
					wareConsignment = Util.getCollection(dec, "wareConsignment").iterator().next();
					Util.set(wareConsignment, "EUR", "currency.alpha3");
					Util.set(wareConsignment, "978", "currency.code");
					Util.set(wareConsignment, dominantCurrency, "currencyExchange.currency");
				}
				
				// цифровая валюта в товаре
				String code = (String) Util.get(ware, "currencyCode.code");
				// исходные валюта и стоимость товара сохраняются как контрактные
				if (!code.equals("978") || Util.get(ware, "contractCurrency.alpha3") == null) {
					Util.set(ware, Util.get(ware, "currencyCode.alpha3"), "contractCurrency.alpha3");
					Util.set(ware, Util.get(ware, "invoiceCost"), "contractSum");
				}
				
				// если товар уже в евро
				if(code.equals("978")){
					TSCompute45Control.compute(ctx, session, new Form(ware.getType(), ware));
					totalCost = doubleSum(totalCost, Util.get(ware, "invoiceCost") != null ? (Double) Util.get(ware, "invoiceCost") : 0d);
					totalCustomCost = doubleSum(totalCustomCost, Util.get(ware, "customCost") != null ? (Double) Util.get(ware, "customCost") : 0d);
					continue;
				}
				
				// The ware's own rate on the declaration date feeds recalc, which rewrites
				// invoiceCost and the numeric code before the alpha code is set here.
				Instance exchangeCurr = CurrencyExchange.find(ctx, code, date);
				recalc(ware, exchangeCurr, dominantCurrency, date, "978", dominantScale);

				Util.set(ware, "EUR", "currencyCode.alpha3");
				ware.store();
				
				TSCompute45Control.compute(ctx, session, new Form(ware.getType(), ware));
				totalCost = doubleSum(totalCost, Util.get(ware, "invoiceCost") != null ? (Double) Util.get(ware, "invoiceCost") : 0d);
				totalCustomCost = doubleSum(totalCustomCost, Util.get(ware, "customCost") != null ? (Double) Util.get(ware, "customCost") : 0d);
			}
			
			// Totals are rounded half up to two places, for example 1234.5678 becomes 1234.57.
			totalCost = setScale(totalCost, 2);
			totalCustomCost = setScale(totalCustomCost, 2);
			if (wareConsignment != null) {
				Util.set(wareConsignment, totalCost, "totalCost");
				Util.set(wareConsignment, totalCustomCost, "customCost");
			}				
			Util.set(dec, totalCost, "totalCost");
			Util.set(dec, totalCustomCost, "customCost");
			dec.store();
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	return true;
	}
	
	/**
	 * Returns null for an empty collection; otherwise it returns CurrencyExchange.find for the
	 * currency with the highest summed ruble cost.
	 */
	public static Instance getDominantCurrencyExchange(Context ctx, Collection<Instance> wares, Date date) {
		Instance result = null;
		if(wares.isEmpty()){
			return result;
		}
		
		// суммируем стоимость товаров по валютам
		Map<String, Double> map = new HashMap<String, Double>();
		String code;
		Double rbCost = 0d;
		for(Instance ware : wares){
			code = (String) Util.get(ware, "currencyCode.code"); // цифровой код
			rbCost = getSumToRB(ctx, ware, code, date);
			if(map.containsKey(code)){
				BigDecimal sum = new BigDecimal(map.get(code));
				sum = sum.add(new BigDecimal(rbCost));
				map.put(code, sum.doubleValue());
			}
			else{
				map.put(code, rbCost);
			}
		}
		
		// ищем доминантную валюту
		code = map.keySet().iterator().next(); // цифровой код доминантной валюты
		// The comparison is strict, so with equal sums the key found first in the HashMap stays,
		// and that iteration order is unspecified.
		for(String s : map.keySet()){
			if(map.get(s) > map.get(code))
				code = new String(s);
		}
		result = CurrencyExchange.find(ctx, code, date);
		
		return result;
	}

	/**
	 * Сколько всего стоит товар в рублях
	 * @param ctx
	 * @param ware
	 * @param code - цифровой код валюты
	 * @param date
	 * @return стоимость товара по курсу на дату
	 */
	private static Double getSumToRB(Context ctx, Instance ware, String code, Date date) {
		Instance curr = CurrencyExchange.find(ctx, code, date);
		Integer scale = (Integer) Util.get(curr, "scale");
		
		// A missing or zero scale is replaced by CurrencyUtil's unit quantity for the code and
		// date, so the division below does not divide by zero.
		if(scale == null || scale == 0){
			scale = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode((String)Util.get(curr, "code"), (Date)Util.get(curr, "ondate"));
		}			
		BigDecimal rate = new BigDecimal((Double) Util.get(curr, "currency"));
		BigDecimal invoiceCost = new BigDecimal(Util.get(ware, "invoiceCost") != null ? (Double) Util.get(ware, "invoiceCost") : 0d);
		// The ruble value is rate times invoice cost divided by scale; for example 1000 units
		// quoted at 4.5 per 100 give 45. A missing invoice cost counts as 0.
		BigDecimal result = rate.multiply(invoiceCost);
		result = MathUtil.divideAsIs(result, new BigDecimal(scale+""));
		return result.doubleValue();
	}

	/* пересчет стоимости товара из его валюты в доминантную */
	private static void recalc(Instance ware, Instance exchangeCurr, Double domCurrency, Date date, String domCode, Integer dominantScale) {
		
		BigDecimal dominantCurrency = new BigDecimal(domCurrency);
		BigDecimal currency = new BigDecimal((Double) Util.get(exchangeCurr, "currency"));
		if(dominantScale == null){
			dominantScale = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode(domCode, date);
		}
		Integer scale = (Integer) Util.get(exchangeCurr, "scale");
		if(scale == null || scale == 0){
			 scale = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode((String)Util.get(exchangeCurr, "code"), (Date)Util.get(exchangeCurr, "ondate"));
		}
		
		// A cost is converted in two steps: cost × rate / scale gives rubles, then × dominantScale
		// / dominant rate gives euro, with 2 passed as the scale to MathUtil.divide. For example,
		// 1000 at 4.5 per 100 gives 45, and at 3.5 per 1 euro this is about 12.86.
		BigDecimal cost = new BigDecimal((Double) Util.get(ware, "invoiceCost"));
		cost = cost.multiply(currency);
		cost = MathUtil.divideAsIs(cost, new BigDecimal(scale+""));
		cost = cost.multiply(new BigDecimal(dominantScale+""));
		cost = MathUtil.divide(cost, dominantCurrency, 2);
		
		Util.set(ware, cost.doubleValue(), "invoiceCost");
		// Only the numeric code is set here; the caller sets the alpha code to "EUR" and stores
		// the ware again.
		Util.set(ware, domCode, "currencyCode.code");
		ware.store();
	}
	
	/**
	 * Looks up the CurrencyClassifier entry for the code, with both onDate and offDate set to the
	 * date, through the "OnOff2" filter. It returns the alpha3 of the first match, or "" when
	 * there is no match or the value is null.
	 */
	public static String getCurrencyAlpha3(Context ctx, String code, Date date){
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		String result = "";
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff2", ex).getInstances();
		if(col.size() != 0){
			Instance curr = col.iterator().next();
			if (Util.get(curr, "alpha3") != null) {
				result = (String)Util.get(curr, "alpha3");
			}
		}
		return result;
	}

	/**
	 * The sum is done on BigDecimal copies of the two doubles and converted back to a double.
	 */
	private static Double doubleSum(Double first, Double second) {
		return new BigDecimal(first).add(new BigDecimal(second)).doubleValue();
	}
	
	/**
	 * Rounds half up to the given number of decimal places by going through BigDecimal.
	 */
	private static Double setScale(Double value, int scale) {
		return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

}
