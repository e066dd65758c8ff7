/*
 * Runs a search over declarations of the type named by the typeName request parameter and leaves
 * the result in the session as the "_form" Filter. process builds an empty example instance and
 * hands it to preProcess. preProcess gathers the search criteria into a map, stores their raw text
 * in the session and copies some of them onto the instance. process then runs one of three named
 * filterByExample queries. The user's properties, keyed by the nick of the session's "_user" form,
 * are loaded at the start and written back at the end.
 */
package com.torvaren.customs.activity.st;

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

public class ShowTypeST implements Activity {
	/**
	 * Per-user properties, loaded for the user's nick at the start of process and saved again
	 * before it returns.
	 */
	private Properties prop;
	/**
	 * Prefix for the session keys written by preProcess and the value stored as "dType"; getType
	 * yields the same string for STDeclaration instances.
	 */
	final String typeKind = "stAll";

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response, final Parameters param) throws Exception {

		Form user = (Form) request.getSession().getAttribute("_user");
		String nick = (String) Util.get(user.getInstance(), "nick");
		prop = PropertiesUtil.load(nick);
		// Only the presence of show_all matters, not its value; when it is present the criteria
		// map is not passed to the query below.
		boolean isShowAll = param.getParameterValue("show_all") != null;

		String typeName = request.getParameter("typeName");
		Type type = ctx.getTypeFactory().getType(typeName);
		Instance ins = type.newInstance();
		  
		// The selected sub-type becomes the prefix of the query name, e.g. sType "X" selects
		// "XShowType" or "XAddShowType".
		String sType = get("selectType", param, request);
		if (sType == null) sType = "";
		
		String size = get("listSize", param, request);
		// A blank or missing list size falls back to 20 rows per page; a non-numeric value makes
		// parseInt below throw NumberFormatException.
		if (size == null || size.trim().length() == 0) size = "20";
		
		// getType gives "stAll" for STDeclaration instances and null otherwise, so string
		// concatenation makes the key either "stAllselectType" or "nullselectType".
		ctx.putSessionObject(getType(ins)+"selectType", sType); 
		Filter filter = new Filter(typeName, ins, null, type, "", sType + "ShowType");

		Map<String, Object> map = this.preProcess(ctx, param, ins, request, typeName);
		// Restricts the example instance to the current user's nick, after preProcess has filled
		// the other example fields.
		Util.set(ins, Util.get(user.getInstance(), "nick"), "nick");
		// The cast requires the type factory to return a PredictableType, and the page size must
		// be set before filterByExample runs.
		PredictableType pt = (PredictableType) type;
		pt.setPageSize(Integer.parseInt(size));
		
		if (!isShowAll) {
			// set stores blank strings as null, so this branch means no nomenclature code,
			// description or country was entered. Those null entries are dropped and the plain
			// ShowType query runs; entering any one of the three switches to the AddShowType
			// query.
			if (map.get("nomenclature.code") == null && map.get("nomDesc")==null && map.get("country.alpha2")==null) {
				map.remove("nomenclature.code"); map.remove("nomDesc"); map.remove("country.alpha2");
				
				filter.setCollection(pt.filterByExample(sType + "ShowType", ins, map).getInstances());
			} else {
				filter.setCollection(pt.filterByExample(sType + "AddShowType", ins, map).getInstances());
			}
		} else {
			// The full query filters by the example instance only, without the criteria map.
			filter.setCollection(pt.filterByExample("FullShowTypeNotTrash", ins).getInstances());
		}
		
		filter.setFilterPrefix(sType + "ShowType");
		// Publishes the filter under "_form", the same key preProcess reads from the parent
		// context for other types.
		ctx.putSessionObject("_form", filter); 
		
		PropertiesUtil.update(prop, nick);
	}

	
	/**
	 * Collects the search criteria into the map returned to process, storing blank values as null
	 * entries. It keeps each raw value in the session under the "stAll" prefix and copies the text
	 * criteria onto the example instance. It also resets the session page index to "0", so every
	 * new search starts on the first page.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> preProcess(Context ctx, Parameters param, Instance in, HttpServletRequest request, String typeName) {
		Map<String, Object> map = new HashMap<String, Object>();
		ctx.getSession().setAttribute("pageIndex", "0");
		ctx.putSessionObject("dType", typeKind);
		
		String anyCode = get("unp.code", param, request);
		String anyName = get("anyName", param, request);
		String anyDate = get("anyDate", param, request);
		String anyOffDate = get("anyOffDate", param, request); 
		
		String nomCode = get("nomenclature.code", param, request);
		String nomDesc = get("nomDesc", param, request);
		String acceptNumber = get("acceptNumber", param, request);
		String regNumber1 = get("regNumber1", param, request);
		String regNumber2 = get("regNumber2", param, request);
		String prDocumentNumber = get("prDocumentNumber", param, request);
		String tradeCountryRegionCode = get("tradeCountryRegion.code", param, request);
		
		String fillerSurname = get("fillerSurname", param, request);
		
		String customsProcedure = get("customsProcedure", param, request);
		String customsModeCode = get("customsModeCode", param, request);
		
		String countryAlpha2 = get("country.alpha2", param, request);
		
		
		// outside the STDeclaration form the procedure and mode are taken from the parent form
		if (!"STDeclaration".equals(typeName)){
			// If the parent context holds no "_form", form is null and the next line throws
			// NullPointerException.
			Form form = (Form) ctx.getParent().getSessionObject("_form");
			customsProcedure = (String) Util.get(form.getInstance(), "customsProcedure");
			customsModeCode = (String) Util.get(form.getInstance(), "customsModeCode");
		}
		
		set(map, "unp.code", anyCode);
		set(map, "anyName", anyName);
		set(null, "anyDate",Format.b(Date.class, anyDate) );
		set(map, "anyOffDate", Format.b(Date.class, anyOffDate));
		
		
		set(map,"nomenclature.code",nomCode);
		set(map,"nomDesc",nomDesc);
		
		set(map,"acceptNumber",acceptNumber);
		set(map,"regNumber1",regNumber1);
		set(map,"regNumber2",regNumber2);
		set(map,"prDocumentNumber",prDocumentNumber);
		
		set(map,"tradeCountryRegion.code",tradeCountryRegionCode);
		set(map,"fillerSurname",fillerSurname);
		set(map,"country.alpha2",countryAlpha2);
		set(map,"customsProcedure",customsProcedure);
		set(map,"customsModeCode",customsModeCode);
		
		

		// The session keeps the untrimmed strings from get, not the map values, so blank input is
		// stored here as the empty string rather than null.
		ctx.putSessionObject(typeKind + "anyCode", anyCode);
		ctx.putSessionObject(typeKind + "anyName", anyName);
		ctx.putSessionObject(typeKind + "anyDate", anyDate);
		ctx.putSessionObject(typeKind + "anyOffDate", anyOffDate);
		
		
		ctx.putSessionObject(typeKind + "nomCode", nomCode);
		ctx.putSessionObject(typeKind + "nomDesc", nomDesc);
		
		ctx.putSessionObject(typeKind + "acceptNumber", acceptNumber);
		ctx.putSessionObject(typeKind + "regNumber1",regNumber1);
		ctx.putSessionObject(typeKind + "regNumber2",regNumber2);
		ctx.putSessionObject(typeKind + "prDocumentNumber",prDocumentNumber);
		
		ctx.putSessionObject(typeKind + "TradeCountryRegionCode",tradeCountryRegionCode);
		ctx.putSessionObject(typeKind + "fillerSurname",fillerSurname);
		ctx.putSessionObject(typeKind + "countryAlpha2",countryAlpha2);
		ctx.putSessionObject(typeKind + "customsProcedure",customsProcedure);
		ctx.putSessionObject(typeKind + "customsModeCode",customsModeCode);
		
		
		// One entered code or name is matched against several fields: the code against sender and
		// declarant, the name against sender, declarant, outNumber and acceptNumber.
		Util.set(in, Format.b(String.class, anyCode), "sender.code");
		Util.set(in, Format.b(String.class, anyCode), "declarant.code");
		Util.set(in, Format.b(String.class, anyName), "sender.name");
		Util.set(in, Format.b(String.class, anyName), "declarant.name");
		Util.set(in, Format.b(String.class, anyName), "outNumber");
		Util.set(in, Format.b(String.class, regNumber1), "regNumber1");
		Util.set(in, Format.b(String.class, regNumber2), "regNumber2");
		Util.set(in, Format.b(String.class, prDocumentNumber), "prDocumentNumber");
		Util.set(in, Format.b(String.class, fillerSurname), "filler.surname");
		Util.set(in, Format.b(String.class, anyName), "acceptNumber");
		// If Format.b yields null for the entered date, the example falls back to a fixed default
		// declaration date.
		Date d = (Date) Format.b(Date.class, anyDate);

		if (d == null)
			Util.set(in, Util.getDate("01.04.2006"), "declarationDate");
		else
			Util.set(in, d, "declarationDate");
		
		return map;
	}
	
	/**
	 * Turns null or whitespace-only strings into null entries, so callers can test emptiness with
	 * map.get(...) == null; a null map makes the call do nothing.
	 */
	private void set(Map<String, Object> map, String name, Object value) {
		if (map != null) {
			if (value instanceof String) {
				map.put(name, value == null ? null : 
					((String)value).trim().length() == 0 ? null : value);
			} else {
				map.put(name, value);
			}
		}
	}
	
	/**
	 * Returns the parameter value, or the empty string when it is absent, so callers never get
	 * null from it.
	 */
	private String get(String name, Parameters param, HttpServletRequest request) {
		String value = param.getParameterValue(name);
		if (value == null)
			return "";
		else
			return value;
	}
	
	private String getType(Instance instance) {
		String type = null;
		if (Util.instanceOf(instance, "STDeclaration"))
			type = "stAll";
		
		return type;
	}
	
}
