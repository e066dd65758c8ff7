/*
 * Re-sorts the parent form's calculationDetalis collection by the comma-separated fields in
 * "sortby". The order is descending when "mode" is "desc" and ascending for any other or missing
 * mode. Each element is then renumbered and stored.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.AscInstanceComparator;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.DescInstanceComparator;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class PaymentIndexesResorter implements Activity, PaymentConstants {

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		Context parentCtx = ctx.getParent();

		Form formParent = (Form) parentCtx.getSessionObject("_form");

		Collection<Instance> col = (Collection<Instance>) Util.get(formParent
				.getInstance(), "calculationDetalis");

		// If the parent instance has no such collection, there is nothing to sort.
		if (col == null)
			return;

		String[] sortFields = param.getParameterValue("sortby").split(",");

		String mode = param.getParameterValue("mode");

		Comparator comparator = null;

		if ("desc".equals(mode)) {
			comparator = new DescInstanceComparator(sortFields);
		} else {
			comparator = new AscInstanceComparator(sortFields);
		}

		// The sort runs on a copy, and then the same collection object is cleared and refilled, so
		// the parent instance keeps its own collection reference.
		List list = new ArrayList(col);

		Collections.sort(list, comparator);

		col.clear();

		col.addAll(list);

		// Pre-increment makes sortIndex start at 1: three elements get 1, 2 and 3 in iteration
		// order.
		short i = 0;

		for (Iterator it = col.iterator(); it.hasNext();) {

			Instance in_tmp = (Instance) it.next();

			Util.set(in_tmp, new Short(++i), "sortIndex");

			in_tmp.store();
		}

	}

}
