/*
 * Builds a paged, filtered list of instances of the type named in the request and stores it in the
 * session as "_form" for display. process loads the user's properties by nick and reads selectType
 * and listSize. It then calls preProcess, which echoes each search field into session keys
 * prefixed with "tdAll", copies text criteria onto an example instance and collects a criteria
 * map. The example and map go to one of three named filters on the PredictableType, chosen by
 * show_all and by whether nomenclature or country criteria are present. The properties are written
 * back at the end.
 */
package com.torvaren.customs.activity.td;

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

public class ShowTypeTD implements Activity {

	/**
	 * Holds the properties loaded by nick at the start of process until they are saved by
	 * PropertiesUtil.update at its end.
	 */
	private Properties prop;
	/**
	 * Prefix of the session keys written by preProcess, also stored as the session value "dType".
	 */
	final String typeKind = "tdAll";

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Form user = (Form) request.getSession().getAttribute("_user");
		String nick = (String) Util.get(user.getInstance(), "nick");
		prop = PropertiesUtil.load(nick);
		// Any non-null show_all value selects the full list, whatever the value is.
		boolean isShowAll = param.getParameterValue("show_all") != null;
		String typeName = request.getParameter("typeName");
		Type type = ctx.getTypeFactory().getType(typeName);
		Instance ins = type.newInstance();
		String sType = get("selectType", param, request);
		sType = (sType == null) ? "" : sType;
		String size = get("listSize", param, request);
		// A missing or blank listSize gives 20 rows per page. A non-numeric value makes
		// Integer.parseInt below throw.
		size = (size == null || size.trim().length() == 0) ? "20" : size;
		// getType returns "tdAll" only for TDDeclaration instances. For any other type the key
		// becomes "nullselectType" through string concatenation.
		ctx.putSessionObject(getType(ins) + "selectType", sType);
		// The filter prefix is selectType plus "ShowType", so an empty selectType gives
		// "ShowType". The same name selects the default query below.
		Filter filter = new Filter(typeName, ins, null, type, "", sType + "ShowType");
		Map<String, Object> map = preProcess(ctx, param, ins, request, typeName);
		Util.set(ins, Util.get(user.getInstance(), "nick"), "nick");
		PredictableType pt = (PredictableType) type;
		pt.setPageSize(Integer.parseInt(size));
		if (!isShowAll) {
			// When nomenclature code, description and country are all absent, those keys are
			// removed from the map and the plain "ShowType" filter runs. Otherwise the
			// "AddShowType" variant runs with them.
			if (map.get("nomenclature.code") == null && map.get("nomDesc") == null && map.get("country.alpha2") == null) {
				map.remove("nomenclature.code");
				map.remove("nomDesc");
				map.remove("country.alpha2");
				filter.setCollection((Collection) pt.filterByExample(sType + "ShowType", ins, map).getInstances());
			} else {
				filter.setCollection((Collection) pt.filterByExample(sType + "AddShowType", ins, map).getInstances());
			}
		} else {
			// With show_all the criteria map is ignored, and FullShowTypeNotTrash runs with the
			// example instance alone.
			filter.setCollection((Collection) pt.filterByExample("FullShowTypeNotTrash", ins).getInstances());
		}
		filter.setFilterPrefix(sType + "ShowType");
		// Replaces the session "_form" with the filter, so later activities that read "_form" get
		// this list.
		ctx.putSessionObject("_form", filter);
		PropertiesUtil.update(prop, nick);
	}

	private Map<String, Object> preProcess(Context ctx, Parameters param, Instance in, HttpServletRequest request, String typeName) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Every search resets paging to the first page.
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
		String driverSurname = get("driverSurname", param, request);
		String daTransportIdentifier = get("daTransportIdentifier", param, request);
		String transitDirectionCode = get("transitDirectionCode", param, request);
		String deliveryCustomsOfficeCode = get("deliveryCustomsOffice.code", param, request);
		String certificateNumber = get("certificateNumber", param, request);
		// For types other than TDDeclaration, the transit direction is taken from the parent
		// context's "_form" instance and replaces the request value. A parent form must therefore
		// exist.
		if (!"TDDeclaration".equals(typeName)) {
			Form form = (Form) ctx.getParent().getSessionObject("_form");
			transitDirectionCode = (String) Util.get(form.getInstance(), "TransitDirectionCode");
		}
		set(map, "unp.code", anyCode);
		set(map, "anyName", anyName);
		set(null, "anyDate", Format.b(Date.class, anyDate));
		set(map, "anyOffDate", Format.b(Date.class, anyOffDate));
		set(map, "nomenclature.code", nomCode);
		set(map, "nomDesc", nomDesc);
		set(map, "acceptNumber", acceptNumber);
		set(map, "regNumber1", regNumber1);
		set(map, "driverSurname", driverSurname);
		set(map, "daTransportIdentifier", daTransportIdentifier);
		set(map, "transitDirectionCode", transitDirectionCode);
		set(map, "deliveryCustomsOffice.code", deliveryCustomsOfficeCode);
		set(map, "certificateNumber", certificateNumber);
		// Each raw criterion is echoed into a session key "tdAll" plus a field name; for example,
		// nomCode is stored under "tdAllnomCode".
		ctx.putSessionObject(typeKind + "transitDirectionCode", transitDirectionCode);
		ctx.putSessionObject(typeKind + "anyCode", anyCode);
		ctx.putSessionObject(typeKind + "anyName", anyName);
		ctx.putSessionObject(typeKind + "anyDate", anyDate);
		ctx.putSessionObject(typeKind + "anyOffDate", anyOffDate);
		ctx.putSessionObject(typeKind + "nomCode", nomCode);
		ctx.putSessionObject(typeKind + "nomDesc", nomDesc);
		ctx.putSessionObject(typeKind + "acceptNumber", acceptNumber);
		ctx.putSessionObject(typeKind + "regNumber1", regNumber1);
		ctx.putSessionObject(typeKind + "driverSurname", driverSurname);
		ctx.putSessionObject(typeKind + "daTransportIdentifier", daTransportIdentifier);
		ctx.putSessionObject(typeKind + "deliveryCustomsOfficeCode", deliveryCustomsOfficeCode);
		ctx.putSessionObject(typeKind + "certificateNumber", certificateNumber);
		// One criterion fills several example fields. anyCode goes to the sender, recipient,
		// declarant and carrier codes, and anyName goes to their names and to outNumber.
		Util.set(in, Format.b(String.class, anyCode), "sender.code");
		Util.set(in, Format.b(String.class, anyCode), "recipient.code");
		Util.set(in, Format.b(String.class, anyCode), "declarant.code");
		Util.set(in, Format.b(String.class, anyName), "sender.name");
		Util.set(in, Format.b(String.class, anyName), "declarant.name");
		Util.set(in, Format.b(String.class, anyName), "recipient.name");
		Util.set(in, Format.b(String.class, acceptNumber), "acceptNumber");
		Util.set(in, Format.b(String.class, anyName), "outNumber");
		Util.set(in, Format.b(String.class, driverSurname), "driverSurname");
		Util.set(in, Format.b(String.class, daTransportIdentifier), "daTransportIdentifier");
		Util.set(in, Format.b(String.class, anyCode), "carrier.code");
		Util.set(in, Format.b(String.class, anyName), "carrier.name");
		Util.set(in, Format.b(String.class, transitDirectionCode), "TransitDirectionCode");
		Util.set(in, Format.b(String.class, deliveryCustomsOfficeCode), "deliveryCustomsOffice.code");
		Util.set(in, Format.b(String.class, regNumber1), "regNumber1");
		Date declDate = (Date) Format.b(Date.class, anyDate);
		// When anyDate gives no Date, a fixed default from Util.getDate is used as
		// declarationDate.
		if (declDate == null) {
			Util.set(in, Util.getDate("01.04.2006"), "declarationDate");
		} else {
			Util.set(in, declDate, "declarationDate");
		}
		return map;
	}

	/**
	 * Does nothing when map is null. Strings that are empty or whitespace are stored as null, so "
	 * " counts as an absent criterion in the check in process.
	 */
	private void set(Map<String, Object> map, String name, Object value) {
		if (map != null) {
			if (value instanceof String) {
				map.put(name, value == null ? null : ((String) value).trim().length() == 0 ? null : value);
			} else {
				map.put(name, value);
			}
		}
	}

	/**
	 * Reads only from param and returns "" for a missing parameter, so callers never receive null.
	 */
	private String get(String name, Parameters param, HttpServletRequest request) {
		String value = param.getParameterValue(name);
		if (value == null) {
			return "";
		} else {
			return value;
		}
	}

	/**
	 * Returns "tdAll" for TDDeclaration instances and null for every other type.
	 */
	private String getType(Instance instance) {
		String type = null;
		if (Util.instanceOf(instance, "TDDeclaration")) {
			type = "tdAll";
		}
		return type;
	}

}
