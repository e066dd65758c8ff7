/*
 * Copies the transportation cost, its currency code, quantity and exchange rate into the matching
 * "46" fields of the form instance held in the session. The request parameters are applied to the
 * form first, so the values copied are the ones just entered. The copied values are then read back
 * from the "46" fields, formatted with Format.c and sent in one Choice so the page shows them.
 * Unlike the currency exchange control, the request parameters are not updated.
 */
package com.torvaren.customs.dt.transport.controls;

import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class Synchronize45And46Control implements Control {

	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		JSONDefinition json = new JSONDefinition();
		Form form = (Form)ctx.getSessionObject("_form");
        form.update(param);
        Instance in = form.getInstance();
        
        // The four copies are independent; each source value is passed as read, whatever it is.
        Util.set(in, Util.get(in, "transportationCostCurrency.code"), "transportation46CostCurrency.code");
        Util.set(in, Util.get(in, "transportationCostCurrencyQuantity"), "transportation46CostCurrencyQuantity");
        Util.set(in, Util.get(in, "transportationCostCurrencyRate.currency"), "transportation46CostCurrencyRate.currency");
        Util.set(in, Util.get(in, "transportationCost"), "transportation46Cost");

        // Values come from the target fields after the copy, so the choice shows what the instance
        // now holds and not the raw source.
        Choice cho = new Choice();
        cho.add(
        		"transportation46CostCurrency.code",
        		"",
        		Format.c(Util.get(in, "transportation46CostCurrency.code")),
        		0);

        cho.add(
        		"transportation46CostCurrencyQuantity",
        		"",
        		Format.c(Util.get(in, "transportation46CostCurrencyQuantity")),
        		0);

        cho.add(
        		"transportation46CostCurrencyRate.currency",
        		"",
        		Format.c(Util.get(in, "transportation46CostCurrencyRate.currency")),
        		0);

        cho.add(
        		"transportation46Cost",
        		"",
        		Format.c(Util.get(in, "transportation46Cost")),
        		0);

        json.addChoice(cho);
		
		return json;
	}

}
