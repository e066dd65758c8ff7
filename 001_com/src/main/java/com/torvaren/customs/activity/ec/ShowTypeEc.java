/*
 * Builds the list page for an ec document type. Each search field comes from a request parameter
 * or, when that is absent, from the user's stored properties, and the resolved values are saved
 * back. preProcess gathers the criteria into a map, fills an example instance and resets paging
 * when the listed type changes. process then picks a named filter according to which fields are
 * filled and stores the resulting Filter as the session form. The properties loaded in process are
 * shared by get and set, so those helpers work only after loading, and the properties are
 * persisted at the end.
 */
package com.torvaren.customs.activity.ec;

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

public class ShowTypeEc implements Activity {

	/**
	 * Per-user settings keyed by type name, "ec" and field name; reassigned on each process call.
	 */
	private Properties prop;
	
	public void process(final Context ctx, final ActionMapping mapping,
			final HttpServletRequest request, final HttpServletResponse response,
			final Parameters param) throws Exception {
		
		Form user = (Form)request.getSession().getAttribute("_user");
		String nick = (String)Util.get(user.getInstance(),"nick");
		prop = PropertiesUtil.load(nick);
		boolean isShowAll = param.getParameterValue("show_all") != null;
		String typeName = request.getParameter("typeName");
		Type type = ctx.getTypeFactory().getType(typeName);
		Instance ins = type.newInstance();
		String declType = ins.getType().getName();
		// The previously listed type is remembered so preProcess can reset paging when it changes.
		String prevType = ctx.getSession().getAttribute("listType") != null
				? (String)ctx.getSession().getAttribute("listType") : "";
		ctx.getSession().setAttribute("listType", declType);
		// The selection type prefixes every filter name, so "x" gives xShowType; a missing value
		// becomes empty and the bare names are used.
		String sType = get("selectType", param, request, "ec", typeName);
		if (sType == null) {
			sType = "";
		}
		// A blank or missing size falls back to 20; a non-numeric value makes the parseInt below
		// throw NumberFormatException.
		String size = get("listSize", param, request, "ec", typeName);
		if (size == null || size.trim().length() == 0) {
			size = "20";
		}
		set(null, "selectType", sType,"ec", typeName);
		set(null, "listSize", size,"ec", typeName);
		ctx.putSessionObject("ecselectType", sType);
		
		Filter filter = new Filter(typeName, ins, null, type,
				"", sType + "ShowType");
		Map<String, Object> map = preProcess(ctx, param, ins, request, prevType);
		Util.set(ins, Util.get(user.getInstance(), "nick"), "nick");				
		// The requested type must be a PredictableType, or this cast fails.
		PredictableType pt = (PredictableType)type;
		pt.setPageSize(Integer.parseInt(size));
		
		// the filter used depends on which search fields are filled in
		if (!isShowAll) {
			// Ware criteria take precedence: a nomenclature code or description selects the
			// AddWare filter with every collected criterion, including any waybill fields.
			if (map.get("nomenclature.code") != null || map.get("nomDesc") != null) {
				filter.setCollection(
						pt.filterByExample(sType + "AddWareShowType", 
						ins, map).getInstances());
			} else { 
				if (map.get("unp.code") != null || map.get("anyName") != null || 
						map.get("surname") != null || map.get("docNumber") != null){
					// set adds every key, with null for blank values, so unused keys are removed
					// here rather than passed along as null entries.
					map.remove("nomenclature.code");
					map.remove("nomDesc");
					filter.setCollection(
							pt.filterByExample(sType + "AddWaybillShowType", 
							ins, map).getInstances());				
				} else {
					map.remove("nomenclature.code");
					map.remove("nomDesc");
					map.remove("unp.code");
					map.remove("anyName");
					map.remove("surname");
					map.remove("docNumber");
					filter.setCollection(
							pt.filterByExample(sType + "ShowType",
							ins, map).getInstances());				
				}			
			}	
		} else {
			// Showing all ignores every search field and uses the fixed full filter without a
			// criteria map.
			filter.setCollection(pt.filterByExample(
					"FullShowType", 
					ins).getInstances());
		}
		filter.setFilterPrefix(sType + "ShowType");
		ctx.putSessionObject("_form", filter);
			
		// Persists, under the user's nick, every value written by set during this request.
		PropertiesUtil.update(prop, nick);
	}

	private Map<String, Object> preProcess(Context ctx, Parameters param,
			Instance in, HttpServletRequest request, String prevType) {
		Map<String, Object> map = new HashMap<String, Object>();
		String declType = in.getType().getName();
		// Switching to a different type restarts the list at page 0; the same type keeps the
		// current page.
		if (!prevType.equals(declType)) {
			ctx.getSession().setAttribute("pageIndex", "0");
		}
		String type = in.getType().getName();
		ctx.putSessionObject("dType", "ec");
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
		
		// The values as read from the request or the stored properties are published under
		// ec-prefixed keys, apart from the criteria map.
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
					
		// The example instance receives the same values as attributes; the nomenclature code is
		// stored here as nomCode, while the map keys it as nomenclature.code.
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
		// The search date is not a map criterion; it is applied through the instance's two date
		// attributes, with a fixed default date when the conversion yields null.
		Date d = (Date)Format.b(Date.class, anyDate);

		if (d == null) {
			Util.set(in, Util.getDate("01.04.2006"), "declarationDate");
			Util.set(in, Util.getDate("01.04.2006"), "documentDateTime");
		} else {
			Util.set(in, d, "declarationDate");
			Util.set(in, d, "documentDateTime");
		}
		
		return map;
	}
	
	/**
	 * A null map only persists the value. Blank strings enter the map as null, so each name is
	 * always present as a key. The property key joins type, kind and name, so type X and name
	 * surname give Xecsurname. A null formatted value leaves the earlier stored property
	 * untouched.
	 */
	private void set(Map<String, Object> map, String name, Object value,
			String kindType, String type) {
		if (map != null) {
			if (value instanceof String) {
				map.put(name, value == null ? null : ((String)value).trim().length() == 0 
						? null : value);
			} else {
				map.put(name, value);
			}
		}
		String val = Format.c(value);
		if (val != null) {
			prop.put(type+kindType+name, val.toString().trim());
		}		
	}

	/**
	 * A request parameter wins even when it is empty; only a missing parameter falls back to the
	 * stored property, which may itself be null.
	 */
	private String get(String name, Parameters param, HttpServletRequest req,
			String kindType, String type) {
		String value = param.getParameterValue(name);
		if (value == null) {
			return prop.getProperty(type+kindType+name);
		}
		return value;
	}	

}
