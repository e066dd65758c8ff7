/*
 * Pastes buffered wares into the individual waybill held in the session form, and into that
 * waybill's declaration. The ids in the session buffer are parsed and loaded from the source type
 * named in the session. They are then ordered by ware index, converted one by one into the
 * waybill's ware type and appended with fresh indices. Descriptions, documents and, for ECDTWare
 * targets, IPO and payment records of each converted ware are also added to the waybill's own
 * collections. The buffer is then cleared and, when requested, the change is logged.
 */
package com.torvaren.customs.activity.ec;

import com.torvaren.customs.user.log.WareMysticismLogging;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.TypeConverter;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

public class PasteWaresFromBuffer extends com.torvaren.customs.activity.dt.PasteWaresFromBuffer {
	
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,	
			Parameters param) throws Exception {
		HttpSession session = request.getSession();
		// The buffer holds comma-separated instance ids; when it is absent nothing is pasted, but
		// the buffer removal and logging below still run.
		String ids = (String)session.getAttribute("session.warebuffer");
		String fromType = (String)session.getAttribute("session.waretype");
		Form form = (Form)ctx.getSessionObject("_form");		
		Instance individualWaybill = form.getInstance();
		Instance dec = (Instance)Util.get(individualWaybill, "declaration");
		Collection<Instance> individWares = (Collection<Instance>)Util.get(
				individualWaybill, "wares");
		Collection<Instance> decWares = (Collection<Instance>)Util.get(
				dec, "wares");
		Type typeFrom = ctx.getTypeFactory().getType(fromType);
		Type typeTo = individualWaybill.getType().getAttribute("wares").getValueType();
		// Only the presence of the parameter matters, not its value; it becomes the last flag of
		// every converter built below.
		boolean isFullCopy = param.getParameterValue("_makeFullCopy") != null;
		if (ids != null) { 
			Set<Long> set = collect(ids.split(","));
			// Keyed by wareIndex so wares paste in their source order whatever the set's iteration
			// order; ids sharing an index keep only the last one put, and each source ware needs a
			// non-null index because TreeMap with natural ordering rejects null keys.
			TreeMap<Short, Instance> map = new TreeMap<Short, Instance>();
			for (Long id: set) {
				Instance from = typeFrom.getInstance(id);
				Short index = (Short)Util.get(from, "wareIndex");
				map.put(index, from);
			}
			Collection<Instance> newWares = map.values();
			for (Instance from: newWares) {
				Instance to = typeTo.newInstance();
				TypeConverter converter = new TypeConverter(
						from, to, false, isFullCopy);
				Instance instance = converter.convertTypes(
						request, from, to);
				// The size grows by one per iteration through the add below, so indices continue
				// from the existing wares: with 3 wares already present, two pasted wares get 4
				// and 5.
				Util.set(instance, new Short( (short)(individWares.size() + 1)),
						"wareIndex");
				Collection<Instance> wareDescriptionNewWare = Util.
					getCollection(instance, "ECWareDescription");
				Collection<Instance> wareDescriptionFromDecl = Util.
					getCollection(dec, "ECWareDescription");
				Collection<Instance> wareDescriptionFromWaybill = Util.
					getCollection(individualWaybill, "ECWareDescription");
                // Descriptions go to both waybill and declaration, whereas preceding and presented
                // documents go to the waybill only.
                wareDescriptionFromWaybill.addAll(wareDescriptionNewWare);
                wareDescriptionFromDecl.addAll(wareDescriptionNewWare);
                Collection<Instance> warePrecedingFromWaybill = 
                	Util.getCollection(individualWaybill, "ECPrecedingDocument");
                warePrecedingFromWaybill.addAll(
                		Util.getCollection(instance, "ECPrecedingDocument"));
                Collection<Instance> warePresentedWaybill = 
                	Util.getCollection(individualWaybill, "ECPresentedDocument");
                warePresentedWaybill.addAll(
                		Util.getCollection(instance, "ECPresentedDocument"));
                // The check is made on the fresh target instance, so it depends on the waybill's
                // ware type, not on the source type.
                if (Util.instanceOf(to, "ECDTWare")) {
                	Collection<Instance> wareIPO =
                		Util.getCollection(individualWaybill, "ECWareIPO");
                	wareIPO.addAll(Util.getCollection(instance, "ECWareIPO"));
                	Collection<Instance> warePayments =
                		Util.getCollection(individualWaybill, "payments");
                	warePayments.addAll(Util.getCollection(instance, "payments"));
                }
				individWares.add(instance);
				decWares.add(instance);
			}			
		}
		// Removed on every call, so a buffer is pasted at most once; the stored ware type stays in
		// the session.
		session.removeAttribute("session.warebuffer");		
		String event = param.getParameterValue("logEvent");
		if (event != null && event.length() > 0) {
			new WareMysticismLogging().saveLog(request, individualWaybill, event);
		}		
	}

	/**
	 * Unparsable entries are dropped silently and duplicates collapse, so "5,x,5,7" yields {5, 7};
	 * a null array yields an empty set.
	 */
	private Set<Long> collect(String[] iid) {
		Set<Long> set = new HashSet<Long>();
		if (iid == null) {
			return set;
		}
		for (String id: iid) {
			try {
				set.add(Long.parseLong(id));
			} catch (NumberFormatException x) {
			}				
		}
		return set;
	}

}
