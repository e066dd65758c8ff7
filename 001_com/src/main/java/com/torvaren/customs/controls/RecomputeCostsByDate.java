package com.torvaren.customs.controls;

import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

/**
 * Takes the rates of the declaration's currency, of USD and of EUR on the declaration date and
 * recomputes the customs and statistical values of every ware (TSCompute45Control) and the
 * declaration's customs value. The DT counterpart of controls.ec.RecomputeCostsByDate.
 */
public class RecomputeCostsByDate implements Control {

	public RecomputeCostsByDate() {
	}

	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		JSONDefinition def = new JSONDefinition();
		Form form = (Form)ctx.getSessionObject("_form");
		form.update(param);

		Instance dec = form.getInstance();
		Date date = CurrencyUtil.getDefaultCurrencyDate(dec);

		Double curUSD = (Double) Util.get(CurrencyExchange.find(ctx, "840", date), "currency");
		Double curEUR = (Double) Util.get(CurrencyExchange.find(ctx, "978", date), "currency");

		Choice ch = new Choice();
		// As in the EC control: without both rates nothing is recomputed or stored.
		if (curUSD == null || curEUR == null) {
			ch.add("currencyExchangeUSD.currency", "", "", 0);
			ch.add("currencyExchangeEUR.currency", "", "", 0);
			def.addChoice(ch);
			def.addMessage("Не найдены курсы валют на дату декларации!");
			return def;
		}
		Util.set(dec, curUSD, "currencyExchangeUSD.currency");
		Util.set(dec, curEUR, "currencyExchangeEUR.currency");
		// The rate of the declaration's own currency; the national currency keeps its rate.
		String code = (String) Util.get(dec, "currency.code");
		Instance ex = CurrencyExchange.find(ctx, code, date);
		if (ex != null && !CurrencyUtil.isDefaultCurrency(code)) {
			Util.set(dec, Util.get(ex, "currency"), "currencyExchange.currency");
			Util.set(dec, Integer.valueOf(TSCompute45Control.getRatio(ex, code, date).intValue()), "currencyRatio");
		}
		dec.store();

		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		BigDecimal res = BigDecimal.ZERO;
		CollectionForm wares = form.getCollection("wares");
		wares.init();
		while (wares.hasNext()) {
			wares.next();
			TSCompute45Control.compute(ctx, session, wares);
			res = res.add(Util.getBigDecimal(wares.getInstance(), "customCost"));
		}
		Util.set(dec, res.doubleValue(), "customCost");
		dec.store();

		ch.add("currencyExchangeUSD.currency", "", curUSD, 0);
		ch.add("currencyExchangeEUR.currency", "", curEUR, 0);
		def.addChoice(ch);
		def.addRunAfter("getTop().work.workInside.location.reload(true)");
		def.addMessage("Были изменены курсы валют, пересчитаны таможенные и статистические стоимости!");
		return def;
	}
}
