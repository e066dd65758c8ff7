/*
 * Performs the same lookup as the unloading-airport update, but the form field is chosen by
 * instance type. The submitted values are merged into the session form, and the entered airport is
 * matched by example in AirportClassifier at the global date. An unmatched airport with a code is
 * added as a non-system entry and echoed back as a choice, and a single match supplies its name to
 * the form. The definition always carries the choice, which is empty when nothing was added, and a
 * script that reloads the working frame.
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

public class EPIAirportUpdateControl implements Control {
	public JSONDefinition control(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		// Принимаем изходные данные формы
		form.update(param);
		// Подготавливаем обект для возврата
		JSONDefinition def = new JSONDefinition();

		Instance ins = form.getInstance();
		String classifierName;
		// For example, an EpiAirConsignment reads and writes "airportLoading.code" and
		// "airportLoading.name", while any other type uses "airport.code" and "airport.name".
		if (Util.instanceOf(ins, "EpiAirConsignment")) {
			classifierName = "airportLoading";
		} else {
			classifierName = "airport";
		}

		Instance curr = (Instance) Util.get(ins, classifierName);

		Instance newCurr = ctx.getTypeFactory().getType("AirportClassifier")
				.newInstance();

		Util.copy(curr, newCurr);

		Util.set(newCurr, Util.getGlobalDate(request), "onDate");
		Util.set(newCurr, Util.getGlobalDate(request), "offDate");

		PredictableType ct = (PredictableType) newCurr.getType();
		ct.setPageSize(10);

		Collection<Instance> col = ct.filterByExample("OnOffEquals", newCurr)
				.getInstances();

		Choice ch = new Choice();
		// A new entry is stored only when there is no match and a code is present; two or more
		// matches leave the form as it is.
		if (col.size() == 0 && Util.get(newCurr, "code") != null) {
			
			Instance sub = ct.newInstance();

			String newName = (String) Util.get(ins, classifierName + ".name");
			String newCode = (String) Util.get(ins, classifierName + ".code");
			Util.set(sub, newName, "name");
			Util.set(sub, newCode, "code");
			Util.set(sub, Util.getGlobalDate(request), "onDate");
			Util.set(sub, false, "isSystem");
			sub.store();

			ch.add(classifierName + ".code", "",
					Format.c(Util.get(sub, "code")), 0);
			ch.add(classifierName + ".name", "",
					Format.c(Util.get(sub, "name")), 0);
		} else if (col.size() == 1) {
			Instance sub = col.iterator().next();
			Util.set(curr, Util.get(sub, "name"), "name");
		}

		def.addChoice(ch);
		def.addRunAfter("getTop().work.workInside.location.reload(true)");
		return def;
	}
}
