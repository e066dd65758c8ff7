/*
 * Copies the insurance cost, its currency code, quantity and exchange rate into the matching "46"
 * fields of the form instance held in the session. The posted parameters are applied to the form
 * before copying, so current input is what gets copied. The "46" values are then read back,
 * formatted with Format.c and returned in one Choice for the page. The request parameters
 * themselves are left unchanged.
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

public class SynchronizeInsurance45And46Control implements Control {

	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		JSONDefinition json = new JSONDefinition();
		Form form = (Form)ctx.getSessionObject("_form");
        form.update(param);
        Instance in = form.getInstance();
        
        // Each of the four fields is copied on its own; nothing checks that the currency code and
        // rate belong together.
        Util.set(in, Util.get(in, "insuranceCostCurrency.code"), "insurance46CostCurrency.code");
        Util.set(in, Util.get(in, "insuranceCostCurrencyQuantity"), "insurance46CostCurrencyQuantity");
        Util.set(in, Util.get(in, "insuranceCostCurrencyRate.currency"), "insurance46CostCurrencyRate.currency");
        Util.set(in, Util.get(in, "insuranceCost"), "insurance46Cost");

        // The choice is filled from the target fields after the copy, so it shows what the
        // instance holds.
        Choice cho = new Choice();
        cho.add(
        		"insurance46CostCurrency.code",
        		"",
        		Format.c(Util.get(in, "insurance46CostCurrency.code")),
        		0);

        cho.add(
        		"insurance46CostCurrencyQuantity",
        		"",
        		Format.c(Util.get(in, "insurance46CostCurrencyQuantity")),
        		0);

        cho.add(
        		"insurance46CostCurrencyRate.currency",
        		"",
        		Format.c(Util.get(in, "insurance46CostCurrencyRate.currency")),
        		0);

        cho.add(
        		"insurance46Cost",
        		"",
        		Format.c(Util.get(in, "insurance46Cost")),
        		0);

        json.addChoice(cho);
		
		return json;
	}

}
