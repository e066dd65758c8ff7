/*
 * When the declaration's currency date changes, fetches fresh USD and EUR rates, writes them onto
 * the declaration, and recomputes customs cost for each ware and each individual waybill through
 * CumputeCustomCost. It then stores the sum of the waybill costs as the declaration's total. If
 * either rate is missing, both rate fields are cleared on the page and a message is returned, and
 * no cost is touched. On success the page is told to reload.
 */
package com.torvaren.customs.controls.ec;

import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class RecomputeCostsByDate implements Control {

	public RecomputeCostsByDate() {
	}

	/* (non-Javadoc)
	 * @see com.torvaren.customs.controls.Control#control(com.torvaren.ujs.engine.Context, org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.torvaren.customs.util.Parameters)
	 */
	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		JSONDefinition def = new JSONDefinition();
		Form form = (Form)ctx.getSessionObject("_form");
		form.update(param);
		
		Instance dec = form.getInstance();
		// This date sets which rates are valid for both lookups.
		Date date = CurrencyUtil.getDefaultCurrencyDate(dec);
		
		Instance ins = findExt(ctx, "840", date); // USD
		Double curUSD = (Double) Util.get(ins, "currency");
		ins = findExt(ctx, "978", date); // EUR
		Double curEUR = (Double) Util.get(ins, "currency");
		
		Choice ch = new Choice();
		// Both rates are needed. If either is missing, both fields are cleared on the page, so the
		// two rates never come from different update passes.
		if (curUSD == null || curEUR == null) {
			ch.add("currencyExchangeUSD.currency", "", "", 0);
			ch.add("currencyExchangeEUR.currency", "", "", 0);
			def.addChoice(ch);
			def.addMessage("Не найдены курсы валют на дату декларации!");
			return def;
		} else {
			Util.set(dec, curUSD, "currencyExchangeUSD.currency");
			Util.set(dec, curEUR, "currencyExchangeEUR.currency");
			dec.store();
			
			CollectionForm wares = form.getCollection("wares");
			// init restarts the iteration, and each next() moves the collection form onto the next
			// element. The collection form itself is passed in as the Form, so computeForm reads
			// the current element's instance.
			wares.init();
			while (wares.hasNext()) {
				wares.next();
				// Wares are done before waybills because a waybill's total is read from its wares'
				// stored customCost.
				CumputeCustomCost.compute(ctx, wares);
			}
			BigDecimal res = BigDecimal.ZERO;
			CollectionForm individualWaybills = form.getCollection("individualWaybill");
			individualWaybills.init();
			while (individualWaybills.hasNext()) {
				individualWaybills.next();
				CumputeCustomCost.compute(ctx, individualWaybills);
				Instance individualWaybill = individualWaybills.getInstance();
				// The declaration's total counts only waybill costs. For example, waybills of
				// 300.75 and 99.25 give 400.00.
				res = res.add(Util.getBigDecimal(individualWaybill, "customCost"));
			}
			Util.set(dec, res.doubleValue(), "customCost");
			dec.store();

			ch.add("currencyExchangeUSD.currency", "", curUSD, 0);
			ch.add("currencyExchangeEUR.currency", "", curEUR, 0);
			def.addChoice(ch);
			// This script runs on the client and reloads the page, so every recomputed value
			// appears.
			def.addRunAfter("getTop().work.workInside.location.reload(true)");
			def.addMessage("Были изменены курсы валют, пересчитаны таможенные и статистические стоимости!");
			return def;
		}	
	}

	/**
	 * Runs an "OnOff" example query on CurrencyExchangeClassifier by code and date. It returns the
	 * record only when exactly one matches, and null for zero or several matches.
	 */
	private static Instance findExt(Context ctx, String alpha3, Date date) throws Exception {
        Type curr = ctx.getTypeFactory().getType("CurrencyExchangeClassifier");
        Instance ins = curr.newInstance();

        Util.set(ins, alpha3, "code");
        Util.set(ins, date, "onDate");
        Util.set(ins, date, "offDate");
        @SuppressWarnings("unchecked")
		Collection<Instance> col = ((PredictableType) curr).filterByExample("OnOff", ins).getInstances();
        if (col.size() == 1) {
        	return col.iterator().next();
        }
		return null;
	}
}
