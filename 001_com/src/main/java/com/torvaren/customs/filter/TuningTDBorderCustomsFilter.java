/*
 * Builds a paged collection for a filter page by example, using the "TuningOnOff" filter. The
 * example's countryCodeLit comes from the transport form in the parent context's session. That is
 * the delivery customs country, or the reload transport nationality for reload transport types.
 * The page size comes from the FILTER_PAGE_SIZE setting, and the value used is also put in the
 * session.
 */
package com.torvaren.customs.filter;

import com.torvaren.customs.activity.CreateFilter;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Settings;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Filter;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class TuningTDBorderCustomsFilter extends CreateFilter implements ClassFilter {
	
	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param)
	throws Exception {
		// Delegates to the inherited execute with the same arguments.
		execute(ctx, mapping, request, response, param);
	}
	
	@Override
	protected void createCollection(Context ctx, Instance curr, Filter filter) {
		// The form is taken from the parent context's session, not from this filter's own context.
		Form form = (Form) ctx.getParent().getSessionObject("_form");
		Instance tr = form.getInstance();

		Settings settings = Settings.getInstance(ctx);
		String value = settings.getValue("FILTER_PAGE_SIZE");
		// A missing setting is saved with "10" and a description, so later reads find a value.
		if (value == null) {
			value = "10";
			settings.setValue("FILTER_PAGE_SIZE", "10", "Количество записей на странице фильтра.");
		}

		// A value that does not parse, such as "abc", leaves the page size at 10.
		int ps = 10;
		try {
			ps = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// keep the default page size
		}

		Util.set(curr, Util.get(tr, "deliveryCustomsCountry.alpha2"), "countryCodeLit");

		// Reload transport types override the country with the reload transport nationality;
		// TDWareConsignment sets the same delivery country already set above.
		if (Util.instanceOf(tr, "TDReloadTransport") || Util.instanceOf(tr, "EpiAutoReloadTransport")) {
			Util.set(curr, Util.get(tr, "ReloadTransportNationality.alpha2"), "countryCodeLit");
		}
		else if (Util.instanceOf(tr, "TDWareConsignment")) {
			Util.set(curr, Util.get(tr, "deliveryCustomsCountry.alpha2"), "countryCodeLit");
		}

		PredictableType ct = (PredictableType)curr.getType();
		ct.setPageSize(ps);
		// The page size is kept in the session under the same key as the setting.
		ctx.putSessionObject("FILTER_PAGE_SIZE", ps);
		filter.setCollection((PageableCollection)ct.filterByExample(getFilterPrefix(), curr).getInstances());
	}
	
	@Override
	protected String getFilterPrefix() {
		return "TuningOnOff";
	}
}
