/*
 * Builds the filtered list of the type named by the typeName request parameter and stores it in
 * the session as the form. Each filter value comes from the request parameters first and otherwise
 * from the user's saved properties. Those properties are loaded by nick at the start and written
 * back at the end, so prop must be loaded before get or set runs. preProcess resets the page index
 * when the listed type changes. It also copies the search fields into the session, the example
 * instance and a criteria map. That map drives filterByExample unless show_all is present.
 */
package com.torvaren.customs.activity.pd;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.PropertiesUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Filter;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class ShowTypePd implements Activity {
	/**
	 * Per-user settings shared by process, get and set. Keys are the type name, then "pd", then
	 * the field name: for typeName X and field listSize the key is XpdlistSize.
	 */
	private Properties prop;

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		Form user = (Form) request.getSession().getAttribute("_user");

		String nick = (String) Util.get(user.getInstance(), "nick");
		prop = PropertiesUtil.load(nick);

		// Only whether show_all is present matters, not its value.
		boolean isShowAll = param.getParameterValue("show_all") != null;

		String typeName = request.getParameter("typeName");
		Type type = ctx.getTypeFactory().getType(typeName);
		Instance ins = type.newInstance();

		// The previous type is read before being overwritten so preProcess can compare the two. An
		// absent attribute becomes an empty string, which differs from any non-empty type name and
		// so forces a page reset on the first visit.
		String declType = ins.getType().getName();
		String prevType = ctx.getSession().getAttribute("listType") != null ? (String) ctx
				.getSession().getAttribute("listType")
				: "";
		ctx.getSession().setAttribute("listType", declType);

		// Список фильтров для ListBox
		String sType = get("selectType", param, request, "pd", typeName);
		if (sType == null)
			sType = "";

		// Список размера страниц
		String size = get("listSize", param, request, "pd", typeName);
		// A blank or missing page size falls back to 20. A stored non-numeric value reaches
		// parseInt below and throws there.
		if (size == null || size.trim().length() == 0)
			size = "20";
		set(null, "selectType", sType, "pd", typeName);
		set(null, "listSize", size, "pd", typeName);
		ctx.putSessionObject("pdselectType", sType);

		// The filter name is the selected type plus ShowType. An empty selection gives ShowType
		// and a selection A gives AShowType, and the same name is used for the query and the
		// prefix.
		Filter filter = new Filter(typeName, ins, null, type, "", sType
				+ "ShowType");

		// Предварительная обработка данных
		Map<String, Object> map = preProcess(ctx, param, ins, request, prevType);

		// The user's nick is set on the example instance that is then passed to filterByExample.
		Util.set(ins, Util.get(user.getInstance(), "nick"), "nick");
		PredictableType pt = (PredictableType) type;
		pt.setPageSize(Integer.parseInt(size));
		if (!isShowAll) {
			filter.setCollection((Collection) pt
					.filterByExample(sType + "ShowType", ins, map)
					.getInstances());
		} else {
			// Show-all ignores both the selected filter and the criteria map and uses the fixed
			// FullShowType filter.
			filter.setCollection((Collection) pt.filterByExample("FullShowType", ins)
					.getInstances());
		}

		filter.setFilterPrefix(sType + "ShowType");
		ctx.putSessionObject("_form", filter);
		
		// Writes back the settings gathered by set during this request. If anything above throws,
		// this line is not reached.
		PropertiesUtil.update(prop, nick);

	}

	private Map<String, Object> preProcess(Context ctx, Parameters param,
			Instance in, HttpServletRequest request, String prevType) {
		Map<String, Object> map = new HashMap<String, Object>();

		String declType = in.getType().getName();
		if (!prevType.equals(declType))
			ctx.getSession().setAttribute("pageIndex", "0");

		String type = in.getType().getName();

		ctx.putSessionObject("dType", "pd");

		String anyDate = get("anyDate", param, request, "pd", type);
		String anyOffDate = get("anyOffDate", param, request, "pd", type);
		String acceptNumber = get("acceptNumber", param, request, "pd", type);
		String declarantSurname = get("declarantSurname", param, request, "pd",
				type);

		set(null, "anyDate", Format.b(Date.class, anyDate), "pd", type);
		set(map, "anyOffDate", Format.b(Date.class, anyOffDate), "pd", type);
		set(map, "acceptNumber", acceptNumber, "pd", type);
		set(map, "declarantSurname", declarantSurname, "pd", type);
		// anyDate is saved to the properties but kept out of the map, unlike the other three
		// fields. It reaches the instance only through declarationDate below. The raw request
		// strings, not the parsed dates, go into the session under pd-prefixed names.
		ctx.putSessionObject("pdanyDate", anyDate);
		ctx.putSessionObject("pdanyOffDate", anyOffDate);
		ctx.putSessionObject("pdacceptNumber", acceptNumber);
		ctx.putSessionObject("pddeclarantSurname", declarantSurname);

		Util.set(in, Format.b(String.class, anyDate), "anyDate");
		Util.set(in, Format.b(String.class, anyOffDate), "anyOffDate");
		Util.set(in, Format.b(String.class, acceptNumber), "acceptNumber");
		Util.set(in, Format.b(String.class, declarantSurname),
				"declarantSurname");

		// When anyDate is missing or does not parse as a date, a fixed default from Util.getDate
		// is used, so declarationDate is always set.
		Date d = (Date) Format.b(Date.class, anyDate);
		if (d == null) {
			Util.set(in, Util.getDate("01.02.2021"), "declarationDate");
		} else {
			Util.set(in, d, "declarationDate");
		}

		return map;
	}

	private void set(Map<String, Object> map, String name, Object value,
			String kindType, String type) {
		if (map != null) {
			// A blank or whitespace-only string becomes null in the map, so an empty field adds no
			// criterion. A null value fails instanceof, takes the else branch and is stored as
			// null.
			if (value instanceof String) {
				map.put(name,
						value == null ? null
								: ((String) value).trim().length() == 0 ? null
										: value);
			} else {
				map.put(name, value);
			}
		}
		// When Format.c yields null nothing is written, so the setting stored earlier for that key
		// stays.
		String valStr = Format.c(value);
		if (valStr != null) {
			prop.put(type + kindType + name, valStr.toString().trim());
		}
	}

	private String get(String name, Parameters param,
			HttpServletRequest request, String kindType, String type) {
		// A request parameter, even an empty one, wins over the stored setting. Only an absent
		// parameter falls back to prop.
		String value = param.getParameterValue(name);
		if (value == null) {
			return prop.getProperty(type + kindType + name);
		}
		return value;
	}

}
