/*
 * Applies customs costs entered on the client to the matching wares and sets the declaration's
 * total customCost to their sum. The values parameter is parsed into a map from ware index to
 * cost. Then the session form is updated and each ware is recomputed before any entered cost is
 * written over its customCost.
 */
package com.torvaren.customs.activity.dt;

import com.torvaren.customs.controls.TSCompute45Control;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class ChangeCustomCostOnLastDate implements Activity {

	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		// "values" holds "wareIndex-customCost" pairs separated by ';'
		HashMap<String, String> valuesMap = new HashMap<String, String>();
		String values = param.getParameterValue("values"); 
		String[] valuesArray = values.split(";");
		if(valuesArray.length>0)
		{
			for(String value : valuesArray)
			{
				// A pair that does not split into exactly two parts is dropped. For example,
				// "3--5" splits into three parts and is ignored. When an index repeats, the later
				// pair wins.
				String[] splited = value.split("-");
				if(splited.length==2)
				{
					valuesMap.put(splited[0], splited[1]);
				}
			}
		}
		Form form = (Form) ctx.getSessionObject("_form");
		form.update(param);
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		CollectionForm cf = form.getCollection("wares");
		cf.init();
		Double totalCost = new Double(0);
        while (cf.hasNext()) {
            cf.next();
            // The recompute runs first, so an entered cost replaces whatever customCost it
            // produced.
            TSCompute45Control.compute(ctx,session,cf);
            Instance ware = cf.getInstance();
            String wareIndex = Util.get(ware, "wareIndex").toString();
            if(valuesMap.containsKey(wareIndex))
            {
            	// A cost that is not a number throws NumberFormatException and stops the activity
            	// partway through the wares.
            	double customCost = Double.valueOf(valuesMap.get(wareIndex));
            	Util.set(ware, customCost, "customCost");
            	totalCost += customCost;
            }
        }
        // When no costs were applied, or they sum to zero, the declaration's customCost keeps its
        // old value.
        if(totalCost!=0)
        {
        	Instance dec = form.getInstance();
        	BigDecimal tempCost = new BigDecimal(totalCost);
        	// Rounds half up to 2 places. A total of 10.125 becomes 10.13.
        	tempCost = tempCost.setScale(2,BigDecimal.ROUND_HALF_UP);
            Util.set(dec, tempCost.doubleValue() , "customCost");
        }
	}

}
