/*
 * Looks up the declaration's currency in a date-bounded currency list, finds that currency's
 * current rate, and writes the rate into the declaration, the request parameters and a JSON choice
 * for the page. It then gives the currency ratio a default of 1 if it is empty. The method returns
 * early with an empty result at each gate: a missing attribute, or a currency lookup that matches
 * zero or several records.
 */
package com.torvaren.customs.controls.dcc1;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.type.PredictableType;

public class Currency22ControlDCC implements Control, PaymentConstants {

	public Currency22ControlDCC() {
	}

	/* (non-Javadoc)
	 * @see com.torvaren.customs.controls.Control#control(com.torvaren.ujs.engine.Context, org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.torvaren.customs.util.Parameters)
	 */
	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		// One date fills both onDate and offDate in each example query below.
		Date dt = Util.getGlobalDate(request);
		JSONDefinition json = new JSONDefinition();
		Form form = (Form)ctx.getSessionObject("_form");
		// The posted values are merged into the form before its instance is read, so the lookups
		// use what the user just entered.
		form.update(param);
		Instance dec = form.getInstance();
		Type type = dec.getType();
		Attribute at = type.getAttribute("currency");
		// If the type does not offer currency or currencyRate, an empty definition is returned and
		// nothing is changed.
		if (!type.isAvailable(at)) {
			return json;
		}
		Attribute rateAt = type.getAttribute("currencyRate");
		if (!type.isAvailable(rateAt)) {
			return json;
		}
		// по валюте декларации
		PredictableType pt = (PredictableType) ((ComponentAttribute)at).getBasisType();
		// The example is an instance of the currency attribute's basis type, filled from the
		// declaration's chosen currency.
		Instance in = pt.newInstance();
		Util.copy((Instance)Util.get(dec, "currency"), in);
		Util.set(in, dt, "onDate");
		Util.set(in, dt, "offDate");
		Collection<Instance> col = pt.filterByExample("OnOff", in).getInstances();
		// Zero matches and several matches are handled the same way: nothing is set and nothing is
		// sent back.
		if (col.size() == 0 || col.size() > 1) {
			return json;
		}
		String code = (String) Util.get(col.iterator().next(), "code");
		// найти ставку валюты
		pt = (PredictableType) ((ComponentAttribute)rateAt).getBasisType();
		in = pt.newInstance();
		Util.set(in, code, "code");
		Util.set(in, dt, "onDate");
		Util.set(in, dt, "offDate");
		col = pt.filterByExample("Current", in).getInstances();
		Choice ch = new Choice();
		// A prefix of "dec" gives keys such as "dec.currencyRate.currency", and a null or empty
		// prefix gives the bare "currencyRate.currency".
		String prefix = form.getPrefix() != null && form.getPrefix().length() != 0 ? form.getPrefix() + "." : "";
		// The rate is applied only on a single match. Otherwise the rate fields stay as they are,
		// but the ratio step below still runs.
		if (col.size() == 1) {
			in = col.iterator().next();
			ch.add("currencyRate.currency", "", Util.get(in, "currency"), 0);
			ch.add("currencyExchange.currency", "", Util.get(in, "currency"), 0);
			json.addChoice(ch);
			Util.set(dec, Util.get(in, "currency"), "currencyRate.currency");
			Util.set(dec, Util.get(in, "currency"), "currencyExchange.currency");
			// The same value goes to three places: the JSON choice for the page, the instance, and
			// param, so that later reads of param agree with the instance.
			param.put(prefix + "currencyRate" + "." + "currency", Format.c(Util.get(in, "currency")));
			param.put(prefix + "currencyExchange" + "." + "currency", Format.c(Util.get(in, "currency")));
		}
		if (Util.get(dec, "currencyRatio") == null) {
			Util.set(dec, new Short((short)1), "currencyRatio");
			param.put(prefix + "currencyRatio", "1");
			ch.add("currencyRatio", "", 1, 0);
			// If a rate was applied, ch is already in json and the ratio entry joins it. The size
			// check keeps the same Choice from being added twice.
			if (json.getChoices().size() == 0) {
				json.addChoice(ch);
			}
		}
		return json;
	}

}
