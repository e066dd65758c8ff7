/*
 * Fills in the exchange quantity and rate for one currency field of the declaration form held in
 * the session. The rate date is applyRateDate if set, else DTdeclarationDate for a KDTDeclaration
 * that passes Util.isVdt, else the request's global date. Subclasses give the attribute prefix,
 * and the code, quantity and rate paths are built from it. Each value found is written to three
 * places: a Choice in the returned JSON, the form instance and the request parameters. A default
 * currency gets 1 for both values; otherwise the currency and its rate are looked up by example on
 * that date.
 */
package com.torvaren.customs.dt.transport.controls;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.controls.Control;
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

public abstract class CurrencyExchangeControl implements Control, PaymentConstants {
	
	/**
	 * Attribute path of the currency field on the declaration; ".code", "Quantity" and "Rate" are
	 * appended to it to reach the related attributes.
	 */
	protected abstract String getPrefix();
	
	@Override
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		JSONDefinition json = new JSONDefinition();
		Form form = (Form)ctx.getSessionObject("_form");
        // The posted parameters are applied first so the currency code and dates read below are
        // the ones just entered.
        form.update(param);
        
        Instance dec = form.getInstance();
        Date globalDate = Util.getGlobalDate(request);
        if (!Util.isEmptyOrNull(dec, "applyRateDate")) {
        	globalDate = (Date) Util.get(dec, "applyRateDate");
        } else if (Util.instanceOf(dec, "KDTDeclaration") && Util.isVdt(dec) && Util.get(dec, "DTdeclarationDate") != null) {
        	globalDate = (Date) Util.get(dec, "DTdeclarationDate");
        } 

        Type type = dec.getType();
        
        // A form prefix such as "dt" gives "dt.", so parameter keys look like
        // "dt.<prefix>Quantity"; a null or empty prefix adds nothing.
        String pref = form.getPrefix() != null && form.getPrefix().length() != 0 ? form.getPrefix()+"." : "";        
        
        Choice choice = new Choice();        
        // The choice is attached before any early return, so a return below still sends JSON, with
        // an empty or partly filled choice.
        json.addChoice(choice);
        
        if (!CurrencyUtil.isDefaultCurrency((String)Util.get(dec, getPrefix()+".code"))) {
          	 Attribute attr = type.getAttribute(getPrefix());
             // If the currency attribute is not available on this declaration type, nothing is
             // changed.
             if (!type.isAvailable(attr)) {
           	  return json;
             }
             
             Attribute rateAttribute = type.getAttribute(getPrefix() +"Rate");
     		 if (!type.isAvailable(rateAttribute)) {
     		 	return json;
     		 }
     		 
     		 // The example is an instance of the currency attribute's own type, so the
     		 // declaration's currency can be copied into it as is.
     		 PredictableType pt = (PredictableType) ((ComponentAttribute)attr).getBasisType();
     		 Instance in = pt.newInstance();     		 
     		 Util.copy((Instance)Util.get(dec, getPrefix()), in);     		 
     		 // Both onDate and offDate are set to the rate date, so the filter gets the same date
     		 // as both bounds.
     		 Util.set(in, globalDate, "onDate");
     		 Util.set(in, globalDate, "offDate");
     		 
     		 Collection<Instance> col = pt.filterByExample("OnOff", in).getInstances();
     		 // Zero or several matches are treated alike: quantity and rate stay untouched.
     		 if (col.size() == 0 || col.size() > 1) {
     			 return json;
     		 }

     		String code = (String) Util.get(col.iterator().next(), "code");
     		// The quantity comes from CurrencyUtil, keyed by the code of the matched entry and the
     		// rate date.
     		int quantity = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode(code, globalDate);

     		choice.add(getPrefix()+"Quantity", "", quantity, 0);
     		Util.set(dec, quantity, getPrefix()+"Quantity");
     		param.put(pref+getPrefix()+"Quantity", Format.c(quantity));
     		
            pt = (PredictableType) ((ComponentAttribute)rateAttribute).getBasisType();
            in = pt.newInstance();
            Util.set(in, code, "code");
            Util.set(in, globalDate, "onDate");
            Util.set(in, globalDate, "offDate");

            // The rate is looked up with the "Current" filter on the same code and date; if this
            // does not give exactly one row, the rate is left as is, but the quantity set above
            // stays.
            col = pt.filterByExample("Current", in).getInstances();
            if (col.size() == 1) {
            	in = col.iterator().next();
            	choice.add(getPrefix()+"Rate."+"currency", "", Format.c(Util.get(in, "currency")), 0);
          	 	Util.set(dec, Util.get(in, "currency"), (getPrefix()+"Rate."+"currency"));
          	 	param.put(pref+getPrefix()+"Rate."+"currency", Format.c(Util.get(in, "currency")));
            }
            
        } else {
        	// Default currency: rate and quantity are both 1, stored as Double and Integer on the
        	// instance and as "1" in the choice and parameters.
        	choice.add(getPrefix()+"Rate."+"currency", "", "1", 0);
        	choice.add(getPrefix()+"Quantity", "", "1", 0);
        	Util.set(dec, new Double(1), (getPrefix()+"Rate."+"currency"));
        	Util.set(dec, new Integer(1), getPrefix()+"Quantity");
        	param.put(pref+getPrefix()+"Rate."+"currency", "1");
        	param.put(pref+getPrefix()+"Quantity", "1");
        }

		return json;
	}

}
