/*
 * Fills the scale, ratio and rate of the declaration's currency. After the inherited synchronize
 * step and a form update, it reads the currency code and puts two values into one Choice: the
 * scale (0 for code 974, otherwise 2) and the exchange quantity for that code on the global date.
 * It then checks the currency against its reference and, on a single match, adds the rate found in
 * the exchange reference. The Choice is attached to the response before it is filled, so entries
 * added before an early return are still sent.
 */
package com.torvaren.customs.activity.cargo.payments.controls;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.SynchronizeControl;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.CurrencyUtil;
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

/**
 * Контрол для автозаполнения курса таможенной валюты и устанавливает масштаб
 * 
 */
public class CurrencyTempBControl extends SynchronizeControl implements Control, PaymentConstants {

	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param)
			throws Exception {
		JSONDefinition json = super.control(ctx, mapping, request, response, param);
		Date globalDate = Util.getGlobalDate(request);
		Form form = (Form) ctx.getSessionObject("_form");
		form.update(param);
		Instance dec = form.getInstance();
		Type type = dec.getType();
		Attribute attr = type.getAttribute("currency");
		// Both "currency" and "currencyExchange" must be available; otherwise only the inherited
		// result goes back.
		if (!type.isAvailable(attr)) {
			return json;
		}
		Attribute exchangeAttr = type.getAttribute("currencyExchange");
		if (!type.isAvailable(exchangeAttr)) {
			return json;
		}
		// The code is read directly from the declaration, not from a matched reference record as
		// in CurrencyBControl.
		String code = (String) Util.get(dec, "currency.code");
		Choice ch = new Choice();
		json.addChoice(ch);
		if("974".equals(code)){			
			ch.add("scale", "", "0", 0);
		}else{
			ch.add("scale", "", "2", 0);
		}		
		// currencyRatio is the exchange quantity CurrencyUtil returns for this code and date,
		// formatted with Format.c.
		ch.add("currencyRatio", "", Format.c(CurrencyUtil.getCurrencyExchangeQuantityByDigitCode(code, globalDate)), 0);
		
		PredictableType pt = (PredictableType) ((ComponentAttribute) attr).getBasisType();
		Instance in = pt.newInstance();
		Util.copy((Instance) Util.get(dec, "currency"), in);
		Util.set(in, globalDate, "onDate");
		Util.set(in, globalDate, "offDate");
		// Zero or several matches end the method here, with scale and ratio already in the Choice
		// but no rate.
		Collection<Instance> col = pt.filterByExample("OnOff", in).getInstances();		
		if (col.size() == 0 || col.size() > 1) {
			return json; // нужно сообщить о ситуации
		}
		
		pt = (PredictableType) ((ComponentAttribute) exchangeAttr).getBasisType();
		in = pt.newInstance();
		Util.set(in, code, "code");
		Util.set(in, globalDate, "onDate");
		Util.set(in, globalDate, "offDate");
		// Only a single Current record for the code and date adds currencyExchange.currency to the
		// same Choice.
		col = pt.filterByExample("Current", in).getInstances();
		if (col.size() == 1) {
			in = col.iterator().next();
			ch.add("currencyExchange.currency", "", Util.get(in, "currency"), 0);
		}
		
		return json;
	}

}
