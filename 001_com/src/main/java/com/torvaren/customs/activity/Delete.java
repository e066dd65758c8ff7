package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import org.configurator.Instance;

/**
 * Deletion of the rows of a document.
 */
public class Delete {

	/**
	 * Removes the row with the id iid from the collection of the form's instance that the
	 * parameter "typeChild" names. Removing a row from its collection deletes it.
	 */
	public static void removeFromTypeChild(Parameters param, Form form, Long iid) {
		Collection<Instance> col = Util.getCollection(form.getInstance(), param.getParameterValue("typeChild"));
		for (Instance in : col.toArray(new Instance[col.size()])) {
			if (iid.equals(in.id())) {
				col.remove(in);
			}
		}
	}
}
