/*
 * Copies the loading cost, its currency code, quantity and exchange rate from the "45" fields into
 * the "46" fields of the form instance held in the session. Request parameters are applied to the
 * form first so the latest input is copied. The "46" values are then read back, formatted with
 * Format.c and returned in one Choice so the page shows them.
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

public class SynchronizeLoad45And46Control implements Control {

	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		JSONDefinition json = new JSONDefinition();
		Form form = (Form)ctx.getSessionObject("_form");
        form.update(param);
        Instance in = form.getInstance();
        
        // Each field is copied as read, one by one; the source values are not checked first.
        Util.set(in, Util.get(in, "load45CostCurrency.code"), "load46CostCurrency.code");
        Util.set(in, Util.get(in, "load45CostCurrencyQuantity"), "load46CostCurrencyQuantity");
        Util.set(in, Util.get(in, "load45CostCurrencyRate.currency"), "load46CostCurrencyRate.currency");
        Util.set(in, Util.get(in, "load45Cost"), "load46Cost");

        // Choice values are read from the "46" fields after the copy.
        Choice cho = new Choice();
        cho.add(
        		"load46CostCurrency.code",
        		"",
        		Format.c(Util.get(in, "load46CostCurrency.code")),
        		0);

        cho.add(
        		"load46CostCurrencyQuantity",
        		"",
        		Format.c(Util.get(in, "load46CostCurrencyQuantity")),
        		0);

        cho.add(
        		"load46CostCurrencyRate.currency",
        		"",
        		Format.c(Util.get(in, "load46CostCurrencyRate.currency")),
        		0);

        cho.add(
        		"load46Cost",
        		"",
        		Format.c(Util.get(in, "load46Cost")),
        		0);

        json.addChoice(cho);
		
		return json;
	}

}
