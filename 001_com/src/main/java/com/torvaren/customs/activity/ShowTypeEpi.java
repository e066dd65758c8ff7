/*
 * Builds the filtered list of declarations of the type named in the request and stores it as the
 * session "_form". Each filter value comes from the request parameters or, failing that, from the
 * user's stored properties, keyed by type name, the "epi" kind and the field name. The values are
 * saved back to those properties, published as session objects, copied into an example instance
 * and put into a criteria map. The map is pruned by declaration subtype and passed with the
 * instance to filterByExample. process must load the prop field before get or set run, and it
 * writes the properties back at the end.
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
import org.configurator.type.PredictableType;

public class ShowTypeEpi implements Activity {
	
	/**
	 * Per-user properties loaded at the start of process; get reads it and set writes it, so
	 * neither works before process has loaded it.
	 */
	private Properties prop;

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		// The session "_user" form supplies the nick that names the property set; if no user is
		// stored, user.getInstance() throws a NullPointerException.
		Form user = (Form) request.getSession().getAttribute("_user");
		String nick = (String) Util.get(user.getInstance(), "nick");
		this.prop = PropertiesUtil.load(nick);
		// Any value of show_all, even an empty one, switches to the unfiltered FullShowType query
		// at the end.
		boolean isShowAll = param.getParameterValue("show_all") != null;
		
		String typeName = request.getParameter("typeName");
		Type type = ctx.getTypeFactory().getType(typeName);
		Instance ins = type.newInstance();
		String declType = ins.getType().getName(); 
		// The previously listed type is kept in the session so that switching to a different type
		// resets pageIndex below.
		String prevType = ctx.getSession().getAttribute("listType") == null ? "" : (String)ctx.getSession().getAttribute("listType");
		ctx.getSession().setAttribute("listType", declType);
		// Property keys join type, kind and field name: for typeName "EpiAutoDeclaration" this
		// reads "EpiAutoDeclarationepiselectType" when the request has no selectType.
		String sType = get("selectType", param, request, "epi", typeName);
		if (sType == null) sType = "";		
		// A missing or blank size falls back to 20 rows; a stored non-numeric value makes parseInt
		// below throw.
		String size = get("listSize", param, request, "epi", typeName);
		if (size == null || size.trim().length() == 0) size = "20";
		set(null, "selectType", sType, "epi", typeName);
		set(null, "listSize", size, "epi", typeName);
		ctx.putSessionObject("episelectType", sType);
		// The chosen selectType prefixes the view name, e.g. sType "X" gives "XShowType".
		Filter filter = new Filter(typeName, ins, null, type, "", sType
				+ "ShowType");
		Map<String, Object> map = new HashMap<String, Object>();		
		if(!prevType.equals(declType))
			ctx.getSession().setAttribute("pageIndex", "0");
		//---------------obtain values from request or session
		String typeq = ins.getType().getName();			
		ctx.putSessionObject("dType", "epi");
		String anyCode = get("unp.code", param, request, "epi", typeq);
		String anyName = get("anyName", param, request, "epi", typeq);
		String anyDate = get("anyDate", param, request, "epi", typeq);
		String anyOffDate = get("anyOffDate", param, request, "epi", typeq);		
		String acceptNumber = get("acceptNumber", param, request, "epi", typeq);
		String regNumber1 = get("regNumber1", param, request, "epi", typeq);
		String nomCode = get("nomenclature.code", param, request, "epi", typeq);
		String nomDesc = get("nomDesc", param, request, "epi", typeq);
		String driverSurname = get("driverSurname", param, request, "epi", typeq);
		String commanderSurname = get("commanderSurname", param, request, "epi", typeq);			
		String deliveryCustomsOfficeCode = get("deliveryCustomsOffice.code", param, request, "epi", typeq);
		String certificateNumber = get("certificateNumber", param, request, "epi", typeq);
		String daTransportIdentifier = get("daTransportIdentifier", param, request, "epi", typeq);
		String flightNumber = get("flightNumber", param, request, "epi", typeq);
		//----------------store filter values and set session objects
		set(map, "unp.code", anyCode, "epi", typeq);
		set(map, "anyName", anyName, "epi", typeq);		
		set(map, "driverSurname", driverSurname, "epi", typeq);
		set(map, "commanderSurname", commanderSurname, "epi", typeq);		
		set(map, "nomenclature.code", nomCode, "epi", typeq);
		set(map, "nomDesc", nomDesc, "epi", typeq);
		set(map, "daTransportIdentifier", daTransportIdentifier, "epi", typeq);
		set(map, "flightNumber", flightNumber, "epi", typeq);
		set(null, "anyDate", Format.b(Date.class, anyDate), "epi", typeq);
		set(map, "anyOffDate", Format.b(Date.class, anyOffDate), "epi", typeq);
		set(map, "acceptNumber", acceptNumber, "epi", typeq);
		set(map, "regNumber1", regNumber1, "epi", typeq);
		set(map, "deliveryCustomsOffice.code", deliveryCustomsOfficeCode, "epi", typeq);
		set(map, "certificateNumber", certificateNumber, "epi", typeq);
		// Session objects keep the raw strings under "epi"-prefixed names, while the map holds
		// blanks as null; anyDate is saved to properties but left out of the map because its set
		// call passes no map.
		ctx.putSessionObject("epianyCode", anyCode);
		ctx.putSessionObject("epianyName", anyName);
		ctx.putSessionObject("epianyDate", anyDate);
		ctx.putSessionObject("epianyOffDate", anyOffDate);
		ctx.putSessionObject("epinomCode", nomCode);
		ctx.putSessionObject("epinomDesc", nomDesc);
		ctx.putSessionObject("epiacceptNumber", acceptNumber);
		ctx.putSessionObject("epiregNumber1", regNumber1);
		ctx.putSessionObject("epidriverSurname", driverSurname);
		ctx.putSessionObject("epicommanderSurname", commanderSurname);
		ctx.putSessionObject("epideliveryCustomsOfficeCode", deliveryCustomsOfficeCode);
		ctx.putSessionObject("epicertificateNumber", certificateNumber);
		ctx.putSessionObject("epidaTransportIdentifier", daTransportIdentifier);
		ctx.putSessionObject("epiflightNumber", flightNumber);
		//-----------------set instance fields values
		Util.set(ins, Format.b(String.class, anyCode), "unp.code");
		// Besides its own field, the anyName value is also written into outNumber.
		Util.set(ins, Format.b(String.class, anyName), "anyName");
		Util.set(ins, Format.b(String.class, acceptNumber), "acceptNumber");
		Util.set(ins, Format.b(String.class, anyName), "outNumber");
		Util.set(ins, Format.b(String.class, driverSurname), "driverSurname");
		Util.set(ins, Format.b(String.class, commanderSurname), "commanderSurname");
		Util.set(ins, Format.b(String.class, deliveryCustomsOfficeCode), "deliveryCustomsOffice.code");
		Util.set(ins, Format.b(String.class, regNumber1), "regNumber1");
		Util.set(ins, Format.b(String.class, daTransportIdentifier), "daTransportIdentifier");
		Util.set(ins, Format.b(String.class, flightNumber), "flightNumber");
		// anyDate reaches the query only through these two instance fields; if it is missing or
		// does not parse as a date, both fields get a fixed default date.
		Date d = (Date)Format.b(Date.class, anyDate);
		if (d == null) {
			Util.set(ins, Util.getDate("01.01.2019"), "declarationDate");
			Util.set(ins, Util.getDate("01.01.2019"), "documentDateTime");
		} else {
			Util.set(ins, d, "declarationDate");
			Util.set(ins, d, "documentDateTime");
		}
		// The user's nick is copied onto the example instance as well.
		Util.set(ins, Util.get(user.getInstance(),"nick"), "nick");
		//---------------set page size
		PredictableType pt = (PredictableType) type;
		// The page size is set on the type itself before filterByExample runs.
		pt.setPageSize(Integer.parseInt(size));
		
		// Non-air declarations drop the flight criteria, and air declarations drop the road
		// criteria; for an EpiAirDeclaration the map keeps flightNumber and commanderSurname.
		if (Util.instanceOf(ins, "EpiAirDeclaration") == false) {
			map.remove("flightNumber");
			map.remove("commanderSurname");
		}
		else {
			
			map.remove("driverSurname");
			map.remove("daTransportIdentifier");
		}
		
		// An exact name match, not instanceOf, so only the base type loses the goods and party
		// criteria as well.
		if ("EpiDeclaration".equals(ins.getType().getName())) {
			map.remove("nomenclature.code");
			map.remove("nomDesc");
			map.remove("unp.code");
			map.remove("anyName");			
			map.remove("driverSurname");
			map.remove("daTransportIdentifier");
		}
		// certificateNumber stays a criterion only when Util.instanceOf reports the instance as an
		// EpiAutoDeclaration.
		if (!Util.instanceOf(ins, "EpiAutoDeclaration"))
			map.remove("certificateNumber");
		if (!isShowAll) {
			// With both nomenclature criteria null their keys are removed and "<sType>ShowType" is
			// used; if either is set the query switches to "<sType>AddShowType", e.g. sType ""
			// with a nomDesc gives "AddShowType".
			if(map.get("nomenclature.code") == null && map.get("nomDesc") == null){
				map.remove("nomenclature.code");
				map.remove("nomDesc");
				filter.setCollection(pt.filterByExample(
						sType + "ShowType", ins, map).getInstances());
			}
			else
				filter.setCollection(pt.filterByExample(
					sType + "AddShowType", ins, map).getInstances());
		} else {
			filter.setCollection(pt.filterByExample(
					"FullShowType", ins).getInstances());
		}

		filter.setFilterPrefix(sType + "ShowType");
		ctx.putSessionObject("_form", filter);
		// Persists every value set wrote during this request under the user's nick.
		PropertiesUtil.update(this.prop, nick);
	}

	/**
	 * A request parameter wins even when it is an empty string; only a null parameter falls back
	 * to the stored property, which may itself be null.
	 */
	private String get(String name, Parameters param, HttpServletRequest request, String kindType, String type) {
		String value = param.getParameterValue(name);
		if (value == null) {
			this.prop.getProperty(type + kindType+name);
			return this.prop.getProperty(type + kindType+name);

		}
		else return value;
	}

	
	/**
	 * With a map, a string that is blank after trimming is put as null, and other values, null
	 * included, are put as they are. Separately, when Format.c gives non-null text, it is saved
	 * trimmed under type+kind+name; otherwise the earlier stored value stays.
	 */
	private void set(Map<String, Object> map, String name, Object value, String kindType, String type) {
		if (map != null) {
			if (value instanceof String)
				map.put(name, value == null ? null
					: ((String) value).trim().length() == 0 ? null : value);
			else
				map.put(name, value);
		}
		String valStr = Format.c(value);
		if (valStr != null){
			this.prop.put(type + kindType+name, valStr.toString().trim());
		}
	}
}
