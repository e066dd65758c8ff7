/*
 * Copies values from the declaration's first ware consignment and its first carrier and driver
 * into flat fields of the declaration held in the session form. Each field is cleared to null when
 * its source collection is empty. Air declarations also take the declaration kind, procedure and
 * goods feature codes from the consignment, while auto declarations take them from the main
 * consignment. Every non-air declaration also gets daTransportIdentifier from its first transport.
 * The private set method is shared by the air and auto branches to copy or clear those three
 * codes.
 */
package com.torvaren.customs.activity.epi;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class EPISetValuesForFilters implements Activity {
    @Override
    public void process(Context ctx, ActionMapping mapping,
    		HttpServletRequest request, HttpServletResponse response,
    		Parameters param) throws Exception {
    	
    	// The instance of the form stored in the session under "_form" is the declaration that
    	// every later write targets.
    	Form form = (Form)ctx.getSessionObject("_form");
    	Instance declaration = form.getInstance();
    	
    	boolean isAir = Util.instanceOf(declaration, "EpiAirDeclaration");
    	Collection<Instance> wareConsignment = Util.getCollection(declaration, "wareConsignment");
		if (!wareConsignment.isEmpty()){
			// Only the first element in iteration order is used, and any further consignments are
			// ignored, as are extra carriers and drivers.
			Instance wareCon = wareConsignment.iterator().next();
			Collection<Instance> carriers = Util.getCollection(wareCon, "EpiCarrierDetails");
			// With carriers but no drivers, driverSurname is cleared.
			if (!carriers.isEmpty()) {
				Instance carrier = carriers.iterator().next();
				
				Collection<Instance> drivers = Util.getCollection(carrier, "EpiDriverDetails");
				if (!drivers.isEmpty()) {
					Instance driver = drivers.iterator().next();
					Util.set(declaration, Util.get(driver, "surname"), "driverSurname");
				}
				else
					Util.set(declaration, null, "driverSurname");
			}
			else
				Util.set(declaration, null, "driverSurname");
			
			// These copies have no null check, so whatever Util.get returns for a nested path
			// replaces the previous value.
			Util.set(declaration, Util.get(wareCon, "sender.name"), "senderName");
			Util.set(declaration, Util.get(wareCon, "sender.uniqueNumber"), "senderCode");
			Util.set(declaration, Util.get(wareCon, "recipient.name"), "recipientName");
			Util.set(declaration, Util.get(wareCon, "recipient.code"), "recipientCode");
			Util.set(declaration, Util.get(wareCon, "declarant.code"), "declarantCode2");
			Util.set(declaration, Util.get(wareCon, "declarant.name"), "declarantName2");
			if (isAir) {
				set(declaration, wareCon);
			}
		}
		else {
			// With no consignment, every field derived from it is cleared so that values from an
			// earlier pass do not remain.
			Util.set(declaration, null, "driverSurname");
			Util.set(declaration, null, "senderName");
			Util.set(declaration, null, "senderCode");
			Util.set(declaration, null, "recipientName");
			Util.set(declaration, null, "recipientCode");
			Util.set(declaration, null, "declarantName2");
			Util.set(declaration, null, "declarantCode2");
			if (isAir)
				set(declaration, null);
		}
		
		// Air declarations leave daTransportIdentifier as it was; for the others it is overwritten
		// or cleared.
		if (!isAir) {
			Collection<Instance> transportDetails = Util.getCollection(declaration, "transportDetails");
		    if (!transportDetails.isEmpty()){
		        Instance transport = transportDetails.iterator().next();
		        Util.set(declaration, Util.get(transport, "transportDetails.transportIdentifier"), "daTransportIdentifier");
		    }
			else
				Util.set(declaration, null, "daTransportIdentifier");
		}
		
		// Auto declarations take the three codes from the main consignment, independently of the
		// air branch above.
		if (Util.instanceOf(declaration, "EpiAutoDeclaration")) {
			Collection<Instance> wareMainConsignment = Util.getCollection(declaration, "wareMainConsignment");
			if (!wareMainConsignment.isEmpty()){
				Instance wareMainCon = wareMainConsignment.iterator().next();
				set(declaration, wareMainCon);
			}
			else
				set(declaration, null);
		}
    }
    
    /**
     * Writes declarationKindCode, procedureCode and goodsFeatureCode onto the target under the
     * same names. Callers pass null when the source collection is empty, and then all three are
     * cleared.
     */
    private void set(Instance to, Instance from) {
    	if (from == null) {
    		Util.set(to, null, "declarationKindCode");
    		Util.set(to, null, "procedureCode");
    		Util.set(to, null, "goodsFeatureCode");
    	}
    	else {
    		Util.set(to, Util.get(from, "declarationKindCode"), "declarationKindCode");
    		Util.set(to, Util.get(from, "procedureCode"), "procedureCode");
    		Util.set(to, Util.get(from, "goodsFeatureCode"), "goodsFeatureCode");
    	}
    }
}
