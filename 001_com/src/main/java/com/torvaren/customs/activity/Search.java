/*
 * Runs the filter held in the session form and hands the resulting pageable collection back to
 * that filter. The page size comes from the FILTER_PAGE_SIZE setting, which is created with the
 * value 10 when absent. The filter's instance is replaced by a copy before the request parameters
 * are applied, and type-specific steps then fill in missing date bounds or add a nomenclature
 * mapping taken from the parent context. For TSCostClassifier results, rows with the same code and
 * name are reduced to their first occurrence before paging.
 */
package com.torvaren.customs.activity;

import com.torvaren.configurator.collection.PageableInstanceCollectionList;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Settings;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Filter;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class Search implements Activity, PaymentConstants {

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Settings settings = Settings.getInstance(ctx);
		// Stays empty unless the parent context holds a nomenclature object, which the
		// USRatesClassifier step then relies on.
		String nomenclatureCode = "";
		String value = settings.getValue("FILTER_PAGE_SIZE");
		if(value == null) {
			value = "10";
			settings.setValue("FILTER_PAGE_SIZE", "10", "Количество записей на странице фильтра.");
		}
		// A setting that does not parse as an integer, e.g. "abc", leaves the page size at 10.
		int ps = 10;
		try {
			ps = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			
		}
		Filter filter = (Filter) ctx.getSessionObject("_form");
		if(ctx.getParent().getSessionObject("nomenclature") != null)
			nomenclatureCode = ctx.getParent().getSessionObject("nomenclature").toString();
		Form form = filter.getFilter();
		// The copy is installed in the form before update, so the request parameters land in the
		// copy, which then becomes the query example.
		Instance curr = Util.copy(form.getInstance(), form.getType().newInstance(), false);
		form.setInstance(curr);
		filter.update(param);
		
		if(Util.instanceOfImpl(curr.getType(), "CurrencyExchangeClassifier") || Util.instanceOfImpl(curr.getType(), "CurrencyExchangeRUBClassifier"))
			validateOnOff(curr);
		
		if(Util.instanceOfImpl(curr.getType(), "RefinancingRateClassifier"))
			validateOnOff(curr);
		
		if(Util.instanceOfImpl(curr.getType(), "USRatesClassifier")) {
			// Values of length 0 or 1 add no mapping, so a one-character code is ignored as well
			// as an empty one.
			if(nomenclatureCode.length() > 1) {
				filter.getMapping().put("nomenclatureCode", nomenclatureCode);
			}
		}

		PredictableType ct = (PredictableType) curr.getType();
		ct.setPageSize(ps);
		ctx.putSessionObject("FILTER_PAGE_SIZE", ps);
		PageableCollection<Instance> col = (PageableCollection<Instance>) ct.filterByExample(filter.getFilterPrefix(), curr, filter.getMapping()).getInstances();
        
        if ("TSCostClassifier".equals(curr.getType().getName())) {
            //исключаем дублирование кодов ТН ВЭД
            Map<String, Instance> map = new LinkedHashMap<String, Instance>(); //Has to be LinkedHashMap
            String key;
            for (Instance in : col) {
                key = (String)Util.get(in, "code") + Util.get(in, "name");
                if (!map.containsKey(key)) {
                    map.put(key, in);
                }
            }

            List<Instance> list = new LinkedList<Instance>();
            list.addAll(map.values());
            PageableInstanceCollectionList col1 = new PageableInstanceCollectionList(list.size(), list);
            col1.setPageSize(ps);

            // The deduplicated list is wrapped in a new pageable collection with the same page
            // size, so paging counts only the distinct rows.
            filter.setCollection((PageableCollection) col1);
        } else {
            filter.setCollection(col);
        }
        // Called after the collection is set, so initialisation sees the final collection.
        filter.init();


	}
	
	/**
	 * Makes sure both date bounds exist. When both are missing, each gets the current date passed
	 * through Format.c and back through Format.b. When only one is set, the other copies it,
	 * giving a one-day range.
	 */
	private void validateOnOff(Instance in) {
		if(Util.get(in, "onDate") == null && Util.get(in, "offDate") == null) {
			Util.set(in, Format.b(Date.class, Format.c(Util.getCurrentDate())), "onDate");
			Util.set(in, Format.b(Date.class, Format.c(Util.getCurrentDate())), "offDate");
		}
		else if(Util.get(in, "onDate") == null && Util.get(in, "offDate") != null) {
			Util.set(in, Util.get(in, "offDate"), "onDate");
		}
		else if(Util.get(in, "offDate") == null) {
			Util.set(in, Util.get(in, "onDate"), "offDate");
		}
	}
	
	/**
	 * Fills each missing bound independently with a fixed early start or a fixed late end, so a
	 * missing bound widens the range instead of narrowing it.
	 */
	private void validateOnOffRef(Instance in) {
		if(Util.get(in, "onDate") == null) {
			Util.set(in, Util.getDate("01.01.2000"), "onDate");
		}
		if(Util.get(in, "offDate") == null) {
			Util.set(in, Util.getDate("01.01.2100"), "offDate");
		}
	}
}
