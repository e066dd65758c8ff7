/*
 * Takes instances out of the trash. Each instance in the session collection form whose id is
 * listed in "iid" gets isTrash set to false and is removed from the form's list. DTDeclaration and
 * FccpDeclaration instances are also logged as RESTORE_DECLARATION.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.user.log.PaymentComissionLogger;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class Restore implements Activity {


	/**
	 * Session key of the collection form; a subclass can return a different key.
	 */
	protected String getParameterKey() {
		return "_form";
	}

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		CollectionForm form = (CollectionForm) ctx
				.getSessionObject(getParameterKey());

		final String[] iid = param.getParameterValues("iid");

		// Проходимся по всем элементам
		form.init();
		// A Filter form is walked page by page, so only instances on its current page are checked.
		// Other forms are walked in full after init.
		if (form instanceof Filter) {
			while (((Filter) form).hasNextOnPage()) {
				((Filter) form).nextOnPage();
				Instance in = form.getInstance();
				if (isExists(iid, in.id())) {
					Util.set(in, false, "isTrash");

					// Удаляем экземпляр из листа
					form.remove();
					
					if (Util.instanceOf(in, "DTDeclaration") || Util.instanceOf(in, "FccpDeclaration")) {
						new PaymentComissionLogger().logDecDeletion(request,
								in, "RESTORE_DECLARATION");
					}
				}
			
			}
		} else {
			while (form.hasNext()) {
				form.next();
				Instance in = form.getInstance();
				if (isExists(iid, in.id())) {
					Util.set(in, false, "isTrash");

					// Удаляем экземпляр из листа
					form.remove();
					
					if (Util.instanceOf(in, "DTDeclaration") || Util.instanceOf(in, "FccpDeclaration")) {
						new PaymentComissionLogger().logDecDeletion(request,
								in, "RESTORE_DECLARATION");
					}					
				}
			}
		}

	}

	/**
	 * A null iid array matches nothing. Each entry is parsed as a Long, so a non-numeric entry
	 * throws NumberFormatException.
	 */
	private boolean isExists(final String[] iid, Long id) {
		for (int i = 0; iid != null && i < iid.length; i++) {
			if (id.equals(new Long(iid[i])))
				return true;
		}
		return false;
	}
	
}
