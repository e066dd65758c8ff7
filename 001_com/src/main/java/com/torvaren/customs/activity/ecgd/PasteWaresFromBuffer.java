/*
 * Pastes the wares held in the session buffer onto the individual waybill open in the session
 * form, and onto that waybill's declaration. The buffer holds comma-separated ids, and a separate
 * session attribute holds the source type name. Each source ware is loaded, the wares are ordered
 * by their wareIndex, and each is converted into a new instance of the waybill's ware type. Each
 * new ware is renumbered, and its document collections are appended to the waybill and the
 * declaration. The buffer attribute is cleared after a run that completes, and an optional log
 * event is then saved.
 */
package com.torvaren.customs.activity.ecgd;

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

public class PasteWaresFromBuffer extends
		com.torvaren.customs.activity.dt.PasteWaresFromBuffer {

	/**
	 * Вставить выделенные товары из буффера на текущую индивидуальную
	 * накладную.
	 */
	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		HttpSession session = request.getSession();
		String ids = (String) session.getAttribute("session.warebuffer");
		String fromType = (String) session.getAttribute("session.waretype");
		// Получаем indW, к которой вставляем item из буфера
		Form form = (Form) ctx.getSessionObject("_form");
		Instance individualWaybill = form.getInstance();
		Instance dec = (Instance) Util.get(individualWaybill, "declaration");
		Collection<Instance> individWares = (Collection) Util.get(
				individualWaybill, "wares");
		Collection<Instance> decWares = (Collection) Util.get(dec, "wares");
		Type typeFrom = ctx.getTypeFactory().getType(fromType);
		Type typeTo = individualWaybill.getType().getAttribute("wares")
				.getValueType();
		// Any value of _makeFullCopy, even an empty one, turns this on; it is passed to
		// TypeConverter as its last flag.
		boolean isFullCopy = param.getParameterValue("_makeFullCopy") != null;
		if (ids != null) {
			// Duplicate ids collapse into one entry, and ids that do not parse as numbers are
			// dropped.
			Set<Long> set = collect(ids.split(","));
			// Keying by the source wareIndex makes the paste follow the source order. If two
			// source wares share an index, the one met later in set iteration replaces the other,
			// so only one of them is pasted.
			TreeMap<Short, Instance> map = new TreeMap();
			for (Long id : set) {
				Instance from = typeFrom.getInstance(id);
				Short index = (Short) Util.get(from, "wareIndex");
				map.put(index, from);
			}
			Collection<Instance> newWares = map.values();
			for (Instance from : newWares) {
				Instance to = typeTo.newInstance();
				// Копируем товар и переносим его коллекции в накладную
				// и декларацию
				TypeConverter converter = new TypeConverter(from, to, false,
						isFullCopy);
				Instance instance = converter.convertTypes(request, from, to);
				// The size is read before the add further down, so a waybill with 3 wares gives
				// two pasted wares the indexes 4 and 5.
				Util.set(instance, new Short((short) (individWares.size() + 1)), "wareIndex");
				// Описание коммерческого наименования товара
				Collection<Instance> wareDescriptionNewWare = Util.getCollection(instance,
						"ECWareDescription");
				Collection<Instance> wareDescriptionFromDecl = Util.getCollection(dec,
				"ECWareDescription");
				// Коммерческое наименование товара
				Collection<Instance> wareDescriptionFromWaybill = Util
				.getCollection(individualWaybill, "ECWareDescription");
				// Descriptions go to both the waybill and the declaration, while preceding and
				// presented documents go only to the waybill.
				wareDescriptionFromWaybill.addAll(wareDescriptionNewWare);
				wareDescriptionFromDecl.addAll(wareDescriptionNewWare);
				// Предшествующие документы
				Collection<Instance> warePrecedingFromWaybill = Util
						.getCollection(individualWaybill, "ECPrecedingDocument");
				warePrecedingFromWaybill.addAll(Util.getCollection(instance,
						"ECPrecedingDocument"));
				// Представленные документы
				Collection<Instance> warePresentedWaybill = Util
						.getCollection(individualWaybill, "ECPresentedDocument");
				warePresentedWaybill.addAll(Util.getCollection(instance,
						"ECPresentedDocument"));
				// Информация о товаре импортера-экспортера
				if (Util.instanceOf(to, "ECDTWare")) {
					Collection<Instance> wareIPO = Util.getCollection(individualWaybill,
							"ECWareIPO");
					wareIPO.addAll(Util.getCollection(instance,
							"ECWareIPO"));												
					// УПЛАТЫ (платежи) и информация о зачетах 
					Collection<Instance> warePayments = Util.getCollection(individualWaybill,
							"payments");
					warePayments.addAll(Util.getCollection(instance,
							"payments"));						
				}
				// The same new instance is placed in both the waybill's wares and the
				// declaration's wares.
				individWares.add(instance);
				decWares.add(instance);
			}
		}
		// This runs whether or not any ids were buffered.
		session.removeAttribute("session.warebuffer");
		// Журналируем событие, если оно задано
		String event = param.getParameterValue("logEvent");
		if ((event != null) && (event.length() > 0)) {
			new WareMysticismLogging().saveLog(request, individualWaybill, event);
		}
	}

	/**
	 * A null array gives an empty set; unparseable entries are skipped silently.
	 */
	private Set<Long> collect(String[] iid) {
		Set<Long> set = new HashSet<Long>();
		if (iid == null)
			return set;
		for (String id : iid)
			try {
				set.add(Long.parseLong(id));
			} catch (NumberFormatException localNumberFormatException) {
			}
		return set;
	}
}
