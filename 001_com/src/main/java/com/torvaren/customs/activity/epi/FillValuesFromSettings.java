/*
 * Fills the session form's declaration from the user's settings map, which is read from the
 * session under "_settings_value_". String settings are truncated to fit and written to filler
 * paths, and date settings are parsed as day.month.year before being written. A
 * semicolon-separated phone setting becomes contact instances, but only when the declaration has
 * none yet. Two static maps link setting keys to attribute paths and are filled by the first
 * constructor call. The declaration is stored at the end.
 */
package com.torvaren.customs.activity.epi;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

public class FillValuesFromSettings implements Activity  {
	/**
	 * Static and shared by every instance; the isEmpty checks in the constructor keep later
	 * constructions from refilling them.
	 */
	private static Map<String, String> mapStrings = new HashMap<String, String>();
	private static Map<String, String> mapDates = new HashMap<String, String>();

	public FillValuesFromSettings() {
		if (mapStrings.isEmpty()) {
			mapStrings.put("USER_POSITION", "filler.position");
			mapStrings.put("USER_SURNAME", "filler.surname");
			mapStrings.put("USER_NAME", "filler.name");
			mapStrings.put("USER_MIDDLENAME", "filler.middleName");
			mapStrings.put("USER_PRDOCNUMBER", "filler.prDocNumber");
			mapStrings.put("USER_DOCNUMBER", "filler.number");
			mapStrings.put("AGENT_CONTRACT_NUMBER", "fillerContractNumber");
			mapStrings.put("AGENT_LICENSE_NUMBER", "fillerCertificateNumber.licenseNumber");
		}
		
		if (mapDates.isEmpty()) {
			mapDates.put("USER_PRDOCDATE", "filler.prDocDate");
			mapDates.put("USER_PRDOCDATEOFF", "filler.prDocDateOff");
			mapDates.put("USER_DOCDATE", "filler.dateOfGrant");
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
	    		// Util.truncate receives the declaration and the target path; a null result skips
	    		// that key and keeps the current value.
	    		String sValue = Util.truncate(dec, settingsMap.get(sKey), mapStrings.get(sKey));
	    		if (sValue != null) {
    				Util.set(dec, sValue, mapStrings.get(sKey)); 
	    		}
    		}
    	}
    	
    	for (String sKey : mapDates.keySet()) {
    		if (settingsMap.containsKey(sKey)) {
    			// Text that does not match the dd.MM.yyyy pattern throws ParseException, which is
    			// swallowed so that only this key is skipped.
    			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
				try {
					Date sDate = dateFormat.parse(settingsMap.get(sKey));
					Util.set(dec, sDate, mapDates.get(sKey));
				} catch (ParseException e) {}
    		}
    	}
    	
    	String phone = settingsMap.get("USER_PHONENUM");
    	if (phone != null && phone.length() > 0) {
    		// Contacts are added only when the list exists and is empty, so running this again
    		// does not duplicate phones.
    		Collection<Instance> phones = (Collection<Instance>)Util.get(dec, "EpiContactListFiller");
    		if (phones != null && phones.isEmpty()) {
	    		// The element type comes from the value type of the EpiContactListFiller attribute
	    		// on the declaration's type.
	    		Type type = getType(dec, "EpiContactListFiller");
	    		String[] phonesList = phone.split(";");
	    		for (int i=0; i<phonesList.length; i++) {
	    			Instance in = type.newInstance();
	    			// The index is taken from the list size before each add, so "a; b" yields
	    			// sortIndex 1 for "a" and 2 for "b", each trimmed.
	    			Integer sortIndex = phones.size() + 1;
					Util.set(in, sortIndex.shortValue(), "sortIndex");
					Util.set(in, phonesList[i].trim(), "phone");
					Util.set(in, dec, "declaration");
					// Each contact is stored with a back reference to the declaration before it is
					// put in the in-memory list.
					in.store();
					phones.add(in);
	    		}
    		}
    	}
		// The declaration is stored even when no setting was present.
		dec.store();
    }
    
    private Type getType(Instance in, String name){
        Type inType = in.getType();
        Attribute attr = inType.getAttribute(name);
        return attr.getValueType();
    }
}
