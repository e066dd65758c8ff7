/*
 * Fills the rate fields of the declaration after its currency changes. It runs the inherited
 * synchronize step, applies the request to the session form, and looks up the selected currency in
 * its reference with the global date as both bounds. On exactly one match it searches the rate
 * reference by that record's code. On a single hit there, it returns the rate as a choice. Scale
 * and currencyRatio choices follow, with the scale depending on the code.
 */
package com.torvaren.customs.activity.cargo.payments.controls;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.SynchronizeControl;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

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
 * Контрол для автозаполнения курса новой валюты
 * 
 */
public class CurrencyBControl extends SynchronizeControl implements Control, PaymentConstants {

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
		// Both "currency" and "currencyRate" must be available on the declaration type; otherwise
		// only the inherited result is returned.
		if (!type.isAvailable(attr)) {
			return json;
		}
		Attribute rateAttr = type.getAttribute("currencyRate");
		if (!type.isAvailable(rateAttr)) {
			return json;
		}
		// The example instance is a copy of the declaration's current currency with onDate and
		// offDate both set to the global date, and it is used for the OnOff filter.
		PredictableType pt = (PredictableType) ((ComponentAttribute) attr).getBasisType();
		Instance in = pt.newInstance();
		Util.copy((Instance) Util.get(dec, "currency"), in);
		Util.set(in, globalDate, "onDate");
		Util.set(in, globalDate, "offDate");
		Collection<Instance> col = pt.filterByExample("OnOff", in).getInstances();
		if (col.size() == 0 || col.size() > 1) {
			return json; // нужно сообщить о ситуации
		}
		// The code is read from the matched record, since the copied example may lack it.
		String code = (String) Util.get(col.iterator().next(), "code");
		pt = (PredictableType) ((ComponentAttribute) rateAttr).getBasisType();
		in = pt.newInstance();
		Util.set(in, code, "code");
		Util.set(in, globalDate, "onDate");
		Util.set(in, globalDate, "offDate");
		// A rate is offered only when the Current filter returns exactly one record. With zero or
		// several, no rate is sent, but the scale and ratio choices still are.
		col = pt.filterByExample("Current", in).getInstances();
		if (col.size() == 1) {
			in = col.iterator().next();
			Choice ch = new Choice();
			ch.add("currencyRate.currency", "", Util.get(in, "currency"), 0);
			json.addChoice(ch);
		}
		// Code 974 gets scale 0 and every other code gets scale 2. currencyRatio is "1" in both
		// branches.
		if("974".equals(code)){			
			Choice ch = new Choice();
			ch.add("scale", "", "0", 0);
			json.addChoice(ch);
			
			ch = new Choice();
			ch.add("currencyRatio", "", "1", 0);
			json.addChoice(ch);
		}else{
			Choice ch = new Choice();
			ch.add("scale", "", "2", 0);
			json.addChoice(ch);
			
			ch = new Choice();
			ch.add("currencyRatio", "", "1", 0);
			json.addChoice(ch);
		}
		return json;
	}

}
