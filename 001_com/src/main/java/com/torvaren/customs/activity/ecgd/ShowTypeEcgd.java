/*
 * Builds the filtered list of objects for the ware-list page and puts it in the session as
 * "_form". Each filter value comes from the request or, when the request lacks it, from the user's
 * saved properties loaded by nick. The values are written back to those properties, to the session
 * and to an example instance. One of several named filter queries is then chosen by which fields
 * are filled. The prop field is shared by process, get and set, so it must be loaded before any
 * get or set call; process writes it back at the end.
 */
package com.torvaren.customs.activity.ecgd;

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

/**
 * Отображение списка пользовательских объектов на странице перечня товаров
 */
public class ShowTypeEcgd implements Activity{
	/**
	 * Reloaded at the start of every process call and read and written by get and set, so it holds
	 * the current user's settings for the duration of a call.
	 */
	private Properties prop;

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		// Подключаем файл
		Form user = (Form) request.getSession().getAttribute("_user");
		String nick = (String) Util.get(user.getInstance(), "nick");
		prop = PropertiesUtil.load(nick);

		boolean isShowAll = param.getParameterValue("show_all") != null;
		String typeName = request.getParameter("typeName");
		Type type = ctx.getTypeFactory().getType(typeName);
		Instance ins = type.newInstance();
		String declType = ins.getType().getName();
		// The previous list type is remembered so that preProcess can reset the page index when
		// the user switches types.
		String prevType = ctx.getSession().getAttribute("listType") != null ? 
				(String) ctx.getSession().getAttribute("listType") : "";
		ctx.getSession().setAttribute("listType", declType);
		// Навигация по закладке: сначала вспоминаем текущую закладку,
		// а потом действуем исходя из неё.
		String sType = get("selectType", param, request, "ecgd", typeName);
		if (sType == null)
			sType = "";
		String size = get("listSize", param, request, "ecgd", typeName);
		// A missing or blank size falls back to 20; the value is later parsed with
		// Integer.parseInt, so it must be numeric.
		if ((size == null) || (size.trim().length() == 0))
			size = "20";
		set(null, "selectType", sType, "ecgd", typeName);
		set(null, "listSize", size, "ecgd", typeName);
		ctx.putSessionObject("ecgdselectType", sType);

		Filter filter = new Filter(typeName, ins, null, type, "", sType
				+ "ShowType");

		Map<String, Object> map = preProcess(ctx, param, ins, request, prevType);

		Util.set(ins, Util.get(user.getInstance(), "nick"), "nick");
		PredictableType pt = (PredictableType) type;
		pt.setPageSize(Integer.parseInt(size));

		// Query choice: show_all uses FullShowType with no map. If nomenclature.code or nomDesc is
		// filled, sType plus AddWareShowType is used with the whole map. Otherwise, if any of
		// unp.code, anyName, surname or docNumber is filled, AddWaybillShowType is used. If none
		// is filled, plain ShowType is used. For example, only surname filled leads to
		// AddWaybillShowType with the two ware keys removed.
		if (!isShowAll) {
			if (map.get("nomenclature.code") == null && map.get("nomDesc") == null) {
				if (map.get("unp.code") == null && map.get("anyName") == null && map.get("surname") == null && map.get("docNumber") == null) {
					// These keys are all null on this branch, because set stores blank strings as
					// null, so they are dropped from the map before it is passed as filter
					// criteria.
					map.remove("nomenclature.code");
					map.remove("nomDesc");
					map.remove("unp.code");
					map.remove("anyName");
					map.remove("surname");
					map.remove("docNumber");
					
					filter.setCollection((Collection) pt.filterByExample(sType + "ShowType", ins, map).getInstances());
				}
				else {
					map.remove("nomenclature.code");
					map.remove("nomDesc");
					filter.setCollection((Collection) pt.filterByExample(sType + "AddWaybillShowType", ins, map).getInstances());
				}
			}
			else {
				filter.setCollection((Collection) pt.filterByExample(sType + "AddWareShowType", ins, map).getInstances());
			}
		}
		else {
			filter.setCollection((Collection) pt.filterByExample("FullShowType",
					ins).getInstances());
		}

		// Устанавливаем префикс фильтра для хэш-массива фильтров
		filter.setFilterPrefix(sType + "ShowType");        
		ctx.putSessionObject("_form", filter);

		// Обновляем файл
		PropertiesUtil.update(prop, nick);
	}

	/**
	 * Собирает параметры фильтра, запоминает их в сессии и настройках
	 * пользователя и переносит в экземпляр.
	 */
	private Map<String, Object> preProcess(Context ctx, Parameters param,
			Instance in, HttpServletRequest request, String prevType) {
		Map<String, Object> map = new HashMap<String, Object>();

		String declType = in.getType().getName();
		// Going back to page 0 keeps a page number from another list type from carrying over.
		if (!prevType.equals(declType))
			ctx.getSession().setAttribute("pageIndex", "0");

		String type = in.getType().getName();

		ctx.putSessionObject("dType", "ec");

		// The ec kind key keeps these saved values separate from selectType and listSize, which
		// use the ecgd key.
		String anyCode = get("unp.code", param, request, "ec", type);
		String anyName = get("anyName", param, request, "ec", type);
		String anyDate = get("anyDate", param, request, "ec", type);
		String anyOffDate = get("anyOffDate", param, request, "ec", type);
		String acceptNumber = get("acceptNumber", param, request, "ec", type);
		String regNumber1 = get("regNumber1", param, request, "ec", type);
		String regNumber2 = get("regNumber2", param, request, "ec", type);
		String surname = get("surname", param, request, "ec", type);
		String docNumber = get("docNumber", param, request, "ec", type);
		String nomCode = get("nomenclature.code", param, request, "ec", type);
		String nomDesc = get("nomDesc", param, request, "ec", type);

		// Сохраним все параметры
		set(map, "unp.code", anyCode, "ec", type);
		set(map, "anyName", anyName, "ec", type);
		set(null, "anyDate", Format.b(Date.class, anyDate), "ec", type);
		set(map, "anyOffDate", Format.b(Date.class, anyOffDate), "ec", type);
		set(map, "nomenclature.code", nomCode, "ec", type);
		set(map, "nomDesc", nomDesc, "ec", type);
		set(map, "acceptNumber", acceptNumber, "ec", type);
		set(map, "regNumber1", regNumber1, "ec", type);
		set(map, "regNumber2", regNumber2, "ec", type);
		set(map, "surname", surname, "ec", type);
		set(map, "docNumber", docNumber, "ec", type);

		// These session entries receive the raw values, which may be null or blank.
		ctx.putSessionObject("ecanyCode", anyCode);
		ctx.putSessionObject("ecanyName", anyName);
		ctx.putSessionObject("ecanyDate", anyDate);
		ctx.putSessionObject("ecanyOffDate", anyOffDate);
		ctx.putSessionObject("ecnomCode", nomCode);
		ctx.putSessionObject("ecnomDesc", nomDesc);
		ctx.putSessionObject("ecacceptNumber", acceptNumber);
		ctx.putSessionObject("ecregNumber1", regNumber1);
		ctx.putSessionObject("ecregNumber2", regNumber2);
		ctx.putSessionObject("ecsurname", surname);
		ctx.putSessionObject("ecdocNumber", docNumber);

		// Перед выходом сохраним все в экземпляр.

		Util.set(in, Format.b(String.class, anyCode), "anyCode");
		Util.set(in, Format.b(String.class, anyName), "anyName");
		Util.set(in, Format.b(String.class, anyDate), "anyDate");
		Util.set(in, Format.b(String.class, anyOffDate), "anyOffDate");
		Util.set(in, Format.b(String.class, nomCode), "nomCode");
		Util.set(in, Format.b(String.class, nomDesc), "nomDesc");
		Util.set(in, Format.b(String.class, acceptNumber), "acceptNumber");
		Util.set(in, Format.b(String.class, regNumber1), "regNumber1");
		Util.set(in, Format.b(String.class, regNumber2), "regNumber2");
		Util.set(in, Format.b(String.class, surname), "surname");
		Util.set(in, Format.b(String.class, docNumber), "docNumber");
		
		Date d = (Date) Format.b(Date.class, anyDate);
		// With no date given, both date fields get the fixed default 01.04.2006.
		if (d == null) {
			Util.set(in, Util.getDate("01.04.2006"), "declarationDate");
			Util.set(in, Util.getDate("01.04.2006"), "documentDateTime");
		} else {
			Util.set(in, d, "declarationDate");
			Util.set(in, d, "documentDateTime");			
		}
		return map;
	}
	
	// Запоминаем значение в карте фильтра (если задана) и в настройках пользователя
	private void set(Map<String, Object> map, String name, Object value, String kindType, String type) {
		if (map != null)
			if (value instanceof String)
				map.put(name, value == null ? null : 
					(((String) value).trim().length() == 0 ? null : (String) value));
			else
				map.put(name, value);
		String valStr = Format.c(value);
		if (valStr != null)
			prop.put(type + kindType + name, valStr.toString().trim());
	}

	// Берём параметр запроса, а если его нет - то, что задали на нонешней закладке
	private String get(String name, Parameters param,
			HttpServletRequest request, String kindType, String type) {
		// A request parameter wins even when it is empty. Only an absent one falls back to the
		// saved property, which may also be null.
		String value = param.getParameterValue(name);
		if (value == null)
			return prop.getProperty(type + kindType + name);
		return value;
	}
}
