package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Constants;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * Puts today's date into a new document: into "declarationDate" unless another field is named.
 */
public class SetCurrentDate {

	/**
	 * Sets the current date, or the current date and time when dateTime is true, into the field
	 * path of the form's document and stores it.
	 */
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param, String path, boolean dateTime) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();
		if (dateTime) {
			setDateTime(dec, path);
		} else {
			set(dec, path);
		}
		dec.store();
	}

	public static void set(Instance dec) {
		set(dec, Constants.COMMON_DEC_DATE);
	}

	public static void set(Instance dec, String path) {
		Util.set(dec, Util.getCurrentDate(), path);
	}

	public static void setDateTime(Instance dec, String path) {
		Util.set(dec, Util.getCurrentDateTime(), path);
	}
}
