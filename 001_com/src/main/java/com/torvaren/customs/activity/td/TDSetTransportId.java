/*
 * Fills summary fields of the session form's instance from the first element of several child
 * collections. Sender and recipient names come from wareConsignment, and the carrier name and
 * driver surname come from TDCarrierDetails and that carrier's own TDDriverDetails.
 * daTransportIdentifier comes from TDDATransportMeans. Each field is set to null when its source
 * collection is empty.
 */
package com.torvaren.customs.activity.td;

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

public class TDSetTransportId implements Activity {

	@SuppressWarnings("rawtypes")
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) 
		throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		Instance in = form.getInstance();
		Collection<Instance> wareConsignments = Util.getCollection(in, "wareConsignment");
		if (wareConsignments.size() > 0) {
			// Each fresh iterator().next() returns the first element again, so both names come
			// from the same consignment.
			Util.set(in, Util.get(wareConsignments.iterator().next(), "sender.name"), "senderName2");
			Util.set(in, Util.get(wareConsignments.iterator().next(), "recipient.name"), "recipientName2");
		} else {
			Util.set(in, null, "senderName2");
			Util.set(in, null, "recipientName2");
		}
		Collection<Instance> carriers = Util.getCollection(in, "TDCarrierDetails");
		if (carriers.size() > 0) {
			Util.set(in, Util.get(carriers.iterator().next(), "carrier.name"), "carrierName2");
			// The driver is read from the first carrier's own drivers, not from the
			// declaration-level TDDriverDetails that TDSetDriverSurname reads.
			Collection<Instance> drivers = Util.getCollection(carriers.iterator().next(), "TDDriverDetails");
			if (drivers.size() > 0) {
				Util.set(in, Util.get(drivers.iterator().next(), "surname"), "driverSurname2");
			} else {
				Util.set(in, null, "driverSurname2");
			}
		} else {
			Util.set(in, null, "carrierName2");
			Util.set(in, null, "driverSurname2");
		}
		Collection<Instance> transports = (Collection<Instance>) Util.get(in, "TDDATransportMeans");
		if (transports.size() > 0) {
			// Reads the nested path transportRecord.transportIdentifier from the first transport
			// means.
			Util.set(in, Util.get(transports.iterator().next(), "transportRecord.transportIdentifier"), "daTransportIdentifier");
		} else {
			Util.set(in, null, "daTransportIdentifier");
		}
	}

}
