/*
 * Fills in or checks the refinancing rate on the form against the classifier row valid on the rate
 * use date. control updates the session form from the request and looks up the rate through
 * defineRefRate. When rateUseDate was the changed field, it writes that rate into the instance and
 * offers it as a choice. For any other field it offers the rate only when the entered rate is
 * empty or equal to it, and otherwise adds a message.
 */
package com.torvaren.customs.controls.us;

import com.torvaren.customs.controls.SynchronizeControl;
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

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class RefinancingRateControl extends SynchronizeControl {

	private Logger log = Logger.getLogger(getClass());

	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		JSONDefinition def = new JSONDefinition();
		String name = param.getParameterValue("currentName");
		Form form = (Form) ctx.getSessionObject("_form");
		form.update(param);
		Instance in = form.getInstance();
		Date rateUseDate = (Date) Util.get(in, "rateUseDate");
		// Without a date the definition returns empty, with no message and no choice.
		if (rateUseDate == null) {
			return def;
		}
		TypeFactory fac = ctx.getTypeFactory();
		Float refRate = defineRefRate(fac, rateUseDate);
		// A missing or ambiguous classifier row yields only the message; the instance's rate is
		// left unchanged.
		if (refRate == null) {
			def.addMessage("Значение ставки рефинансирования на дату применения ставки отсутствует в классификаторе.");
			return def;
		}
		Double rate = (Double) Util.get(in, "rate");
		Choice choice = new Choice();
		if ("rateUseDate".equals(name)) {//расчёт ставки 
			Util.set(in, refRate.doubleValue(), "rate");
			choice.add("rate", "", Format.c(refRate), 0);
		} else {//проверка ставки
			// The comparison is made in float precision. A null rate gets the classifier value as
			// a choice, but unlike the branch above it is not set on the instance.
			if ((rate == null) || refRate.equals(rate.floatValue())) {//расчёт
				choice.add("rate", "", Format.c(refRate), 0);
			} else {//оповещение
				def.addMessage("Введенное значение ставки рефинансирования не совпадает со значением в классификаторе на дату применения ставки.");
			}
		}
		def.addChoice(choice);
		return def;
	}

	private static Float defineRefRate(TypeFactory fac, Date date) {
		Type typeRef = fac.getType("RefinancingRateClassifier");
		Instance curr = typeRef.newInstance();
		Util.set(curr, date, "onDate");
		Util.set(curr, date, "offDate");
		Collection<Instance> col = ((PredictableType) typeRef).filterByExample("OnOff", curr).getInstances();
		// Zero matching rows, or more than one, both give null.
		if (col.size() != 1) {
			return null;
		} else {
			Instance refRate = col.iterator().next();
			return (Float) Util.get(refRate, "rate");
		}
	}

}
