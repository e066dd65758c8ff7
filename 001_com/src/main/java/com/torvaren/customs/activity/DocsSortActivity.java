/*
 * Sorts the document collection of the ware linked to the form's instance and stores that
 * instance. The collection is copied into a list, which is sorted ascending or descending by the
 * property paths from getNamesToOrder. The original collection is then cleared and refilled in
 * that order. Subclasses override getCollectionName and getNamesToOrder to sort another collection
 * by other keys.
 */
package com.torvaren.customs.activity;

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
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * Сортировка документов товара по возрастанию или убыванию
 */

public class DocsSortActivity implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		String mode = param.getParameterValue("mode");

		Form form = (Form) ctx.getSessionObject("_form");
		Instance in = form.getInstance();
		Instance ware = (Instance) Util.get(in, "ware");
		Collection<Instance> docs = (Collection<Instance>) Util.get(ware, getCollectionName());
		List list = new ArrayList(docs);
		Comparator comparator = null;
		// Only "asc" sorts ascending; any other mode, including a missing one, sorts descending.
		if("asc".equals(mode)){
			comparator = new AscInstanceComparator(getNamesToOrder());
		}
		else{
			comparator = new DescInstanceComparator(getNamesToOrder());
		}
		Collections.sort(list, comparator);
		// The same collection object is refilled rather than replaced, so the ware keeps the
		// collection it already holds.
		docs.clear();
		docs.addAll(list);
		in.store();
	}
	
	protected String getCollectionName(){
		return "documents";
	}
	
	protected String[] getNamesToOrder(){
		return new String[]{"reg.code", "date"};
	}
}
