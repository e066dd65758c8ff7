/*
 * Copies a fixed list of attributes into the current ware group from the group just before it in
 * the parent ware's VDTWareGroup collection. A subclass can override getAttributes and
 * getMarkingsName to run the same flow on other attributes or another collection.
 */
package com.torvaren.customs.activity;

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

public class VDTCopyFromPrevious implements Activity {
	protected String[] getAttributes() {
		return new String[] { "manufacturer", "tradeMarkName", "productionPlace",
			"productMarkName", "productModelName", "productId", "productSortName",
			"productStandard", "manufactureDate", "description" };
	}

	protected String getMarkingsName() {
		return "VDTWareGroup";
	}

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
						HttpServletResponse response, Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		form.update(param);
		// The submitted edits are applied and stored before copying. The listed attributes are
		// then overwritten with the previous group's values.
		form.store();

		Instance ma = form.getInstance();
		Instance ware = (Instance) Util.get(ma, "ware");
		Collection<Instance> col = (Collection<Instance>) Util.get(ware, getMarkingsName());
		// A ware with only one group has no previous group to copy from.
		if (col.size() <= 1) return;

		Object[] obj = col.toArray();
		// The position follows the collection's iteration order, the same order toArray uses. For
		// example, ix 2 copies from obj[1].
		int ix = Util.indexOf(col, ma);
		if (ix == 0) return; // ничего не делаем, это первая группа в списке

		Instance prev = (Instance) obj[ix - 1]; // взяли объект, из которого нужно скопировать данные
		for (String attrName : getAttributes()) {
			// Each value is copied as it is, so a null in the previous group also becomes null
			// here.
			Util.set(ma, Util.get(prev, attrName), attrName);
		}
		ma.store();
	}
}
