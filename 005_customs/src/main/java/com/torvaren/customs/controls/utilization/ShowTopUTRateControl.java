/*
 * After the superclass builds its JSON, this queues a script that refreshes the utilization-rate
 * display in the top frame from the selected rate record. It also keeps the same three values in
 * the session under "UTRateInfo". escapeJs prepares the record name for a single-quoted JavaScript
 * argument.
 */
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
		// Starts as three empty strings, so the session always gets a name and two coefficients,
		// even when there is not exactly one record.
		String[] rateInfo = new String[] { "", "", "" };

		if (col.size() == 1) {
			Instance rate = col.iterator().next();
			rateInfo[0] = (String) Util.get(rate, "name");
			rateInfo[1] = Format.cc((Double) Util.get(rate, "coefficLess3"));
			rateInfo[2] = Format.cc((Double) Util.get(rate, "coefficMore3"));
			definition.addRunAfter("getTop().work.workInside._reloadTopUTRate('"
					+ escapeJs(rateInfo[0]) + "','" + rateInfo[1] + "','" + rateInfo[2] + "','table');");
		} else {
			definition.addRunAfter("getTop().work.workInside._reloadTopUTRate('','','','none');");
		}

		current.putSessionObject("UTRateInfo", rateInfo);
	}

	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
