package com.torvaren.customs.condition.activity;

import com.torvaren.customs.tariff.control.UnitsObject;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.configurator.Instance;

/**
 * The order of the ware's tabs after a nomenclature code is chosen, kept in the session as
 * "_nomenclature_" in the layout of TSLiabilityDateControl.setTabs: the code, then two entries
 * for the additional unit, two for the duty unit and two for the excise unit; "0" leaves a tab
 * out.
 */
public class DTNomenclatureControl {

	/**
	 * The order for no chosen code: every tab entry "0".
	 */
	public static void set(Context ctx, HttpServletRequest request) {
		List<String> tabs = new ArrayList<String>();
		tabs.add("");
		for (int i = 0; i < 6; i++) {
			tabs.add("0");
		}
		ctx.putSessionObject("_nomenclature_", tabs);
	}

	/**
	 * The order for the nomenclature record nom with the code: the additional unit fields when
	 * the record has an additional unit other than "000", the duty and excise fields when the
	 * tariff has such units.
	 */
	public static void setTabs(Context ctx, UnitsObject uo, Instance nom, String code) {
		List<String> tabs = new ArrayList<String>();
		Form form = (Form) ctx.getSessionObject("_form");
		tabs.add(code);
		String unitCode = (String) Util.get(nom, "unitCode");
		if (unitCode == null || unitCode.length() == 0 || "000".equals(unitCode)) {
			tabs.add("0");
			tabs.add("0");
		} else {
			tabs.add(Util.getFirstValueOfMeta(form.getType(), "unitAmount", "tabindex"));
			tabs.add(Util.getFirstValueOfMeta(form.getType(), "unitAdd.code", "tabindex"));
		}
		addUnitTabs(tabs, form, uo.getDutyUnit(), "quantity", "unit.code");
		addUnitTabs(tabs, form, uo.getExciseUnit(), "exciseQuantity", "unitExcise.code");
		ctx.putSessionObject("_nomenclature_", tabs);
	}

	private static void addUnitTabs(List<String> tabs, Form form, Collection<Instance> units, String quantity, String unitCode) {
		if (units.size() > 0) {
			tabs.add(Util.getFirstValueOfMeta(form.getType(), quantity, "tabindex"));
			tabs.add(Util.getFirstValueOfMeta(form.getType(), unitCode, "tabindex"));
		} else {
			tabs.add("0");
			tabs.add("0");
		}
	}
}
