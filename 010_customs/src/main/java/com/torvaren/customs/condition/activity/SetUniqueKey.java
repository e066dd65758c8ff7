package com.torvaren.customs.condition.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.UUIDKey;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * Gives a document a new unique key ("uniqueKey"), the identifier its XML messages and requests
 * refer to.
 */
public class SetUniqueKey implements Activity {

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();
		set(dec);
		dec.store();
	}

	/**
	 * The key is made the same way as for imported declarations (TableImport.setUniqueKey).
	 */
	public static void set(Instance dec) throws Exception {
		Util.set(dec, new UUIDKey().generateKey(), "uniqueKey");
	}
}
