/*
 * Builds the filtered list of payment commission records for the fixed type "PaymentComission" and
 * the kind "comission". It uses the same fallback as the other list activities: request parameter
 * first, then the user's stored property. process clears the Hibernate session, loads the user's
 * properties into prop and reads the page settings. preProcess then fills the example instance and
 * the criteria map, and filterByExample runs with "ShowType" or "FullShowType". The Filter becomes
 * the session "_form", and the properties are written back.
 */
package com.torvaren.customs.activity;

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
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class ShowTypePaymentComission implements Activity {
	
	private Properties prop;

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		// The Hibernate session kept in the HTTP session is cleared first, detaching entities
		// loaded by earlier requests before the new query.
		Session session = (Session)request.getSession().getAttribute("hibernate_session");
		session.clear();
		Form user = (Form) request.getSession().getAttribute("_user");
		String nick = (String) Util.get(user.getInstance(), "nick");
		this.prop = PropertiesUtil.load(nick);
		boolean isShowAll = param.getParameterValue("show_all") != null;
		
		TypeFactory fac = ctx.getTypeFactory();
		String typeName = "PaymentComission";
		Type type = fac.getType(typeName);
		Instance ins = type.newInstance();
		// getType always returns "comission", so keys look like
		// "PaymentComissioncomissionlistSize".
		String kindType = getType(ins);
		String sType = get("selectType", param, request, kindType, typeName);
		if (sType == null) sType = "";
		String size = get("listSize", param, request, kindType, typeName);
		if (size == null || size.trim().length() == 0) size = "20";
		set(null, "selectType", sType, getType(ins), typeName);
		set(null, "listSize", size, getType(ins), typeName);
		// The view prefix is fixed here; the selectType value read above is only saved to
		// properties and does not shape the query.
		Filter filter = new Filter(typeName, ins, null, type, "", "ShowType");
		Map<String, Object> map = preProcess(ctx, param, ins, request, "");
		PredictableType pt = (PredictableType) type;
		// Size falls back to "20" when blank; stored non-numeric text makes parseInt throw.
		pt.setPageSize(Integer.parseInt(size));
		if (!isShowAll) {
			filter.setCollection(pt.filterByExample(
					"ShowType", ins, map).getInstances());
		} else {
			filter.setCollection(pt.filterByExample(
					"FullShowType", ins).getInstances());
		}
		ctx.putSessionObject("_form", filter);
		PropertiesUtil.update(this.prop, nick);
	}

	/**
	 * preProcess reads five filter fields, saves them, publishes them as session objects prefixed
	 * with the kind, and fills the example instance. The map it returns holds unp.code,
	 * anyOffDate, numberDoc and paymentCode, but not anyDate.
	 */
	private Map<String, Object> preProcess(Context ctx, Parameters param,
			Instance in, HttpServletRequest request, String prevType) {
		String kindType = getType(in);
		String type = in.getType().getName();
		ctx.putSessionObject("dType", kindType);
		Map<String, Object> map = new HashMap<String, Object>();
		String anyCode = get("unp.code", param, request, kindType, type);
		String anyDate = get("anyDate", param, request, kindType, type);
		String anyOffDate = get("anyOffDate", param, request, kindType, type);
		String numberDoc = get("numberDoc", param, request, kindType, type);
		String paymentCode = get("paymentCode", param, request, kindType, type);
		set(map, "unp.code", anyCode, kindType, type);
		set(null, "anyDate", Format.b(Date.class, anyDate), kindType, type);
		set(map, "anyOffDate", Format.b(Date.class, anyOffDate), kindType, type);
		set(map, "numberDoc", numberDoc, kindType, type);
		set(map, "paymentCode", paymentCode, kindType, type);
		ctx.putSessionObject(kindType + "anyCode", anyCode);
		ctx.putSessionObject(kindType + "anyDate", anyDate);
		ctx.putSessionObject(kindType + "anyOffDate", anyOffDate);
		ctx.putSessionObject(kindType + "numberDoc", numberDoc);	
		ctx.putSessionObject(kindType + "paymentCode", paymentCode);
		Util.set(in, Format.b(String.class, anyCode), "unp.code");
		Util.set(in, Format.b(String.class, numberDoc), "numberDoc");
		Util.set(in, Format.b(String.class, paymentCode), "paymentCode");
		// anyDate feeds the query only through docDate, which gets a fixed default date when the
		// value is missing or does not parse.
		Date d = (Date) Format.b(Date.class, anyDate);
		if (d == null) {
			Util.set(in, Util.getDate("01.04.2006"), "docDate");
		} else {
			Util.set(in, d, "docDate");
		}
		return map;
	}

	/**
	 * Blank strings go into the map as null, other values as given; Format.c text, when non-null,
	 * is saved trimmed under type+kind+name.
	 */
	private void set(Map<String, Object> map, String name, Object value,
			String kindType, String type) {
		if (map != null) {
			if (value instanceof String)
				map.put(name, ((String) value).trim().length() == 0 ? null
						: value);
			else
				map.put(name, value);
		}
		String valStr = Format.c(value);
		if (valStr != null) {
			this.prop.put(type + kindType+name, valStr.toString().trim());
		}
	}

	/**
	 * A null parameter falls back to the stored property; an empty parameter is returned as is.
	 */
	private String get(String name, Parameters param, HttpServletRequest request, String kindType, String type) {
		String value = param.getParameterValue(name);
		if (value == null) {
			return this.prop.getProperty(type + kindType+name);			

		}
		else return value;
	}
	
	private String getType(Instance instance) {
		return "comission";
	}
}
