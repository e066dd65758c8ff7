/*
 * Fills the session form's declaration from user settings. CLIENT_UUID is truncated and written to
 * ensurePerson.code. If a code is present afterwards, the matching NewBelarusSubjectClassifier
 * entry for the current date supplies the name, postal code, region, city, street with house, and
 * phone of ensurePerson. The currency fields are then emptied and the declaration is stored.
 */
package com.torvaren.customs.activity.gc;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class FillValuesFromSettings implements Activity  {
	/**
	 * Static and shared by every instance; the constructor fills it only while it is empty.
	 */
	private static Map<String, String> mapStrings = new HashMap<String, String>();

	public FillValuesFromSettings() {
		if (mapStrings.isEmpty()) {
			mapStrings.put("CLIENT_UUID", "ensurePerson.code");
		}
	}
	
    @Override
    public void process(Context ctx, ActionMapping mapping,
    		HttpServletRequest request, HttpServletResponse response,
    		Parameters param) throws Exception {

    	Form form = (Form)ctx.getSessionObject("_form");
    	Instance dec = form.getInstance();
    	
    	Map<String, String> settingsMap = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
    	for (String sKey : mapStrings.keySet()) {
    		if (settingsMap.containsKey(sKey)) {
	    		String sValue = Util.truncate(dec, settingsMap.get(sKey), mapStrings.get(sKey));
	    		if (sValue != null) {
    				Util.set(dec, sValue, mapStrings.get(sKey)); 
	    		}
    		}
    	}
    	
    	//заполнение реквизитов ensurePerson из классификатора субъектов по коду
    	String subjectCode = (String)Util.get(dec, "ensurePerson.code");
    	// The code may come from the setting or may already be on the declaration; a null or empty
    	// code skips the lookup.
    	if (subjectCode != null && !"".equals(subjectCode)) {
    		Instance subject = getBelarusSubject(ctx, subjectCode, Util.getCurrentDate());
    		// With no classifier match, the existing ensurePerson details stay unchanged.
    		if (subject != null) {
    			Util.set(dec, Util.get(subject, "name"), "ensurePerson.name");
    			Util.set(dec, Util.get(subject, "postalCode"), "ensurePerson.postalCode");
    			Util.set(dec, Util.get(subject, "region"), "ensurePerson.region");
    			Util.set(dec, Util.get(subject, "city"), "ensurePerson.city");
    			Util.set(dec, Util.get(subject, "streetHouse"), "ensurePerson.streetHouse");
    			Util.set(dec, Util.get(subject, "phone"), "ensurePerson.phone");
    		}
    	}
    	
    	// валюта очищается
    	Util.set(dec, "", "currency.alpha3");
    	// Both currency fields are set to empty strings rather than null.
    	Util.set(dec, "", "currency.code");
    	
		dec.store();
    }
    
    /**
     * Builds an example instance with the code and passes the same date as both onDate and offDate
     * to the "OnOff" filter. Returns the first instance the filter yields, or null when it yields
     * none.
     */
    private Instance getBelarusSubject(Context ctx, String subjectCode, Date date) {
        Type type = ctx.getTypeFactory().getType("NewBelarusSubjectClassifier");
        Instance ex = type.newInstance();
        Util.set(ex, subjectCode, "code");
        Util.set(ex, date, "onDate");
        Util.set(ex, date, "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
        if (col.size() > 0) {
            return col.iterator().next();
        }
        return null;
    }
}
