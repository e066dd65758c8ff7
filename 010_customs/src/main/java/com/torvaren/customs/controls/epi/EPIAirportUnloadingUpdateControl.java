/*
 * Handles an update of the unloading airport by first merging the submitted parameters into the
 * session form. It then looks up the entered airport by example in AirportClassifier at the
 * request's global date. With no match and a code present, it adds a new non-system classifier
 * entry and returns a choice that writes that entry's code and name back to the form. With exactly
 * one match, it copies that entry's name onto the form's airport; otherwise the returned
 * definition stays empty.
 */
package com.torvaren.customs.controls.epi;

import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.type.PredictableType;

public class EPIAirportUnloadingUpdateControl implements Control {
	public JSONDefinition control(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		// Принимаем изходные данные формы
		form.update(param);
		// Подготавливаем обект для возврата
		JSONDefinition def = new JSONDefinition();

		// The instance is read only after form.update, so the lookup sees the values just
		// submitted.
		Instance ins = form.getInstance();

		Instance curr = (Instance) Util.get(ins, "airportUnloading");
		Instance newCurr = ctx.getTypeFactory().getType("AirportClassifier")
				.newInstance();

		Util.copy(curr, newCurr);

		// Both bounds of the example get the same global date for the OnOffEquals filter.
		Util.set(newCurr, Util.getGlobalDate(request), "onDate");
		Util.set(newCurr, Util.getGlobalDate(request), "offDate");

		PredictableType ct = (PredictableType) newCurr.getType();
		ct.setPageSize(10);

		Collection<Instance> col = ct.filterByExample("OnOffEquals", newCurr)
				.getInstances();

		// The code check stops an empty form field from creating a blank classifier entry; two or
		// more matches fall through and change nothing.
		if (col.size() == 0 && Util.get(newCurr, "code") != null) {

			Instance sub = ct.newInstance();

			String newName = (String) Util.get(ins, "airportUnloading.name");
			String newCode = (String) Util.get(ins, "airportUnloading.code");
			Util.set(sub, newName, "name");
			Util.set(sub, newCode, "code");
			Util.set(sub, Util.getGlobalDate(request), "onDate");
			Util.set(sub, false, "isSystem");
			sub.store();

			Choice ch = new Choice();
			ch.add("airportUnloading.code", "",
					Format.c(Util.get(sub, "code")), 0);
			ch.add("airportUnloading.name", "",
					Format.c(Util.get(sub, "name")), 0);

			def.addChoice(ch);

		} else if (col.size() == 1) {
			Instance sub = col.iterator().next();
			Util.set(curr, Util.get(sub, "name"), "name");

		}

		return def;

	}

}
