package com.torvaren.customs.controls.utilization;

import com.torvaren.customs.controls.SynchronizeControl;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;

import org.configurator.Instance;

public class ShowTopUTRateControl extends SynchronizeControl {

	protected void createJSON(Collection<Instance> col, Parameters param,
			String definitionName) throws Exception {
		super.createJSON(col, param, definitionName);
		// These empty strings are what gets stored when the collection does not hold exactly one
		// rate.
		String[] rateInfo = new String[] { "", "", "" };

		if (col.size() == 1) {
			Instance rate = col.iterator().next();
			rateInfo[0] = (String) Util.get(rate, "name");
			rateInfo[1] = Format.cc((Double) Util.get(rate, "coefficLess3"));
			rateInfo[2] = Format.cc((Double) Util.get(rate, "coefficMore3"));
			definition.addRunAfter("getTop().work.workInside._reloadTopUTRate('"
					+ rateInfo[0] + "','" + rateInfo[1] + "','" + rateInfo[2] + "','table');");
		} else {
			definition.addRunAfter("getTop().work.workInside._reloadTopUTRate('','','','none');");
		}

		// The rate info is stored on every call, so the session always reflects the last
		// synchronization.
		current.putSessionObject("UTRateInfo", rateInfo);
	}

}
