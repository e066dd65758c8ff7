/*
 * Chooses the collection behind a subject lookup filter on an EPI form: either the superclass
 * collection or a paged search over NewForeignSubjectClassifier seeded with the form's foreign
 * unique number. process stores the form instance and the "typeName" role name in fields before
 * calling execute, and createCollection reads both fields, so it depends on process having run
 * first. The role name prefixes the paths read from the form instance, such as <role>Country.code
 * and <role>Foreign.uniqueNumber.
 */
package com.torvaren.customs.filter;

import com.torvaren.customs.activity.CreateFilter;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Settings;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Filter;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class TuningEPISubjectsFilter extends CreateFilter implements ClassFilter {
	/**
	 * Overwritten on each process call and kept on the object, so both hold the form and role of
	 * the latest request.
	 */
	private Instance ins = null;
	private String name = null;

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		ins = ((Form) ctx.getParent().getSessionObject("_form")).getInstance();
		name = param.getParameterValue("typeName");

		execute(ctx, mapping, request, response, param);
	}

	protected void createCollection(Context ctx, Instance curr, Filter filter) {
      String code = (String) Util.get(ins, name + "Country.code");
      String procedureCode = null;
  
      // && binds tighter than ||, so a recipient always enters this branch. Other roles enter only
      // with a non-null country code other than "112". A null code therefore falls to the
      // superclass collection.
      if (!"112".equals(code) && code != null || "recipient".equals(name)) {
		  
          if ("recipient".equals(name)) {
			  if (ins.getName().equals("EpiAutoWareConsignment")) {
				Instance decl = (Instance) Util.get(ins, "declaration");
			    Collection<Instance> wareMainConsignment = Util.getCollection(decl, "wareMainConsignment");
				if(wareMainConsignment!=null)
				{
			      // There is no break, so with several consignments the procedureCode of the last
			      // one wins.
			      for (Instance wareMainCon : wareMainConsignment) {
			        procedureCode = (String) Util.get(wareMainCon, "procedureCode");
	
				  }
				}
			  } else if (ins.getName().equals("EpiRailwayWareConsignment")) {
			    procedureCode = (String) Util.get(ins, "procedureCode");
			  }
			
			  if ("ИМ".equals(procedureCode)) {
			    super.createCollection(ctx, curr, filter);
				return;
			  }
		  }
		  Settings settings = Settings.getInstance(ctx);
		  String value = settings.getValue("FILTER_PAGE_SIZE");
		  // A missing setting is saved as "10" with its description, so later calls find it. An
		  // unparsable value leaves ps at 10.
		  if (value == null) {
			  value = "10";
			  settings.setValue("FILTER_PAGE_SIZE", "10", "Количество записей на странице фильтра.");
		  }
		  int ps = 10;
		  try {
			  ps = Integer.parseInt(value);
		  } catch (NumberFormatException e) {
		  }
		  Instance newCurr = ctx.getTypeFactory().getType("NewForeignSubjectClassifier").newInstance();
		  Util.copy(curr, newCurr);
		  Util.set(newCurr, Util.get(ins, name + "Foreign.uniqueNumber"), "uniqueNumber");
		  PredictableType ct = (PredictableType) newCurr.getType();
		  ct.setPageSize(ps);
		  ctx.putSessionObject("FILTER_PAGE_SIZE", ps);
		  filter.setInstance(newCurr);
		  filter.setType(newCurr.getType());
		  filter.getFilter().setInstance(newCurr);
		  filter.getFilter().setType(newCurr.getType());
		  filter.setCollection((PageableCollection) ct.filterByExample(getFilterPrefix(), newCurr).getInstances());
	  } else {
        super.createCollection(ctx, curr, filter);
      }
	}
}
