/*
 * Keeps a register of currency rates per date in step with the form. It looks up register records
 * for the form's currency code on the global date. With none, it stores a new non-system record
 * built from the rate typed on the form. With one, it sends that rate to the form, or warns when
 * the typed rate differs. With several, it asks the user to choose through the filter. The three
 * protected getters name the attributes used, and a subclass can override them to target other
 * fields.
 */
package com.torvaren.customs.activity.cargo.payments.controls;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.Currency;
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
import org.configurator.type.PredictableType;

/**
 * Контрол для реестра валют (значение курса валюты на опр. дату)
 */
public class RegisterExchangeControl implements Control, PaymentConstants {

	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		// Starts from an empty definition, not an inherited one, so every early return sends
		// nothing.
		JSONDefinition def = new JSONDefinition();
		Form form = (Form) ctx.getSessionObject("_form");
		form.update(param);
		Instance formInstance = form.getInstance();
		Date date = Util.getGlobalDate(request);
		
		Attribute attr = form.getType().getAttribute(getCurrComponentName());
		PredictableType pt = (PredictableType) Util.getValueType(attr);
		Instance filter = pt.newInstance();
		pt.setPageSize(10);
		String sh = (String) Util.get(formInstance, getCurrCodeName());
		// Without a currency code on the form there is nothing to look up.
		if (sh == null)
			return def;

		// name is set to an empty string here and replaced by the currency's name only when a new
		// record is stored.
		Util.set(filter, "", "name");
		Util.set(filter, date, "onDate");
		Util.set(filter, date, "offDate");
		Util.set(filter, sh, "code");

		Collection<Instance> collection = pt.filterByExample("OnOff", filter).getInstances();
		// если значение курса валюты на тек день не задано то добавляем его из формы
		if (collection.size() == 0) {
			Double currency = (Double) Util.get(formInstance, getCurrName());
			// A missing or zero typed rate leaves the register unchanged.
			if (currency == null || currency == 0.0) {
				return def;
			}
			// The filter instance itself becomes the new record, carrying the code, both dates,
			// the typed rate, isSystem false and the currency's name.
			Util.set(filter, Boolean.FALSE, "isSystem");
			Util.set(filter, currency, "currency");

			// If Currency.find returns null for this code and date, nothing is stored.
			Instance currencyCode = Currency.find(ctx, sh, date);
			if (currencyCode == null) {
				return def;
			}
			Util.set(filter, Util.get(currencyCode, "name"), "name");
			try {
				filter.store();
			} catch (Exception e) {
				throw e;
			}
			
			// найден единственный курс на дату - подставляем его в форму
		} else if (collection.size() == 1) {
			Choice choice = new Choice();
			Instance instance = collection.iterator().next();
			Double c = (Double) Util.get(instance, "currency");
			Double cOld = (Double) Util.get(formInstance, getCurrName());
			// The stored rate is sent when the form has no rate or the same one. For example,
			// stored 92.5 and typed 90.0 produces only the warning. The Choice is added even when
			// it is empty.
			if (c.equals(cOld) || cOld == null) {
				choice.add(getCurrName(), "", Format.c(c), 0);
			} else if (!c.equals(cOld)) {
				def.addMessage("Введенный курс валюты не совпадает с сегодняшним.\nДля редактирования вызовите фильтр.");
			}
			def.addChoice(choice);
			
		} else {
			def.addMessage("Невозможно выбрать курс валюты. Существует несколько курсов на сегодняшний день.\nВызовите фмльтр и выберите один из вариантов.");
		}
		return def;
	}

	/**
	 * Attribute of the form type whose value type is the rate register that is searched and
	 * written.
	 */
	protected String getCurrComponentName() {
		return "currencyExchange";
	}

	protected String getCurrCodeName() {
		return "currency.code";
	}

	protected String getCurrName() {
		return "currencyExchange.currency";
	}

}
