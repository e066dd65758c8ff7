/*
 * Builds the filtered list for a KEC type and puts it in the session as "_form". Each filter value
 * comes from the request parameter or, when that is absent, from the user's saved properties
 * loaded by nick. Every value is written back to those properties, which are saved at the end.
 * process loads them into the shared prop field first, because get and set both use it. preProcess
 * then builds the filter map, copies the values onto the example instance and fills the session
 * entries for the page, and the filled map picks which named view filterByExample runs.
 */
package com.torvaren.customs.activity.kec;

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

public class ShowTypeKec implements Activity {

	/**
	 * Holds the user's saved filter values, keyed by type name, "kec" and field name. It is only
	 * valid after process has loaded it.
	 */
	private Properties prop;
		
	public void process(
			Context ctx, 
			ActionMapping mapping,
			HttpServletRequest request, 
			HttpServletResponse response,
			Parameters param) throws Exception {			
		Form user = (Form) request.getSession().getAttribute("_user");
		String nick = (String) Util.get(user.getInstance(), "nick");
		prop = PropertiesUtil.load(nick);
				
		boolean isShowAll = param.getParameterValue("show_all") != null;
		String typeName = request.getParameter("typeName");
		Type type = ctx.getTypeFactory().getType(typeName);		
		Instance ins = type.newInstance();
		String declType = ins.getType().getName();
		// The session remembers the last listed type so that preProcess can reset the page index
		// when the user switches types.
		String prevType = ctx.getSession().getAttribute("listType")!=null ? 
				(String) ctx.getSession().getAttribute("listType") : ""; 
		ctx.getSession().setAttribute("listType", declType);
		String sType = get("selectType", param, request, "kec", typeName);
		
		if (sType==null)
			sType = "";
		
		// A blank or missing stored size falls back to 20; a non-numeric value makes parseInt
		// below throw.
		String size = get("listSize", param, request, "kec", typeName);	
		if (size == null || size.trim().length() == 0)
			size = "20";
			
		set(null, "selectType", sType, "kec", typeName);
		set(null, "listSize", size, "kec", typeName);
		ctx.putSessionObject("kecselectType", sType);
		Filter filter = new Filter(typeName, ins, null, type, "",sType+"ShowType");
		
		Map<String, Object> map = preProcess(ctx,param,ins,request,prevType);
		
		Util.set(ins, Util.get(user.getInstance(), "nick"), "nick");
		PredictableType pt = (PredictableType)type;
		pt.setPageSize(Integer.parseInt(size));
		if (!isShowAll){
			// Ware filters take precedence. A nomenclature code or description selects the ware
			// view with the full map. Otherwise a taxpayer code, name, surname or document number
			// selects the waybill view without the ware keys. Otherwise the plain view runs with
			// both groups removed. Dates and numbers stay in the map in every case.
			if (map.get("nomenclature.code")!=null || map.get("nomDesc")!=null){
					filter.setCollection((Collection) pt.filterByExample(sType+"AddWareShowType", ins, map).getInstances());
				} else {
					if (map.get("unp.code")!=null || map.get("anyName")!=null || map.get("surname")!=null ||  map.get("docNumber")!=null){
				    	map.remove("nomenclature.code");
						map.remove("nomDesc");
						filter.setCollection((Collection) pt.filterByExample(sType+"AddWaybillShowType", ins, map).getInstances());
					} else {
						map.remove("nomenclature.code");
						map.remove("nomDesc");
						map.remove("unp.code");
						map.remove("anyName");
						map.remove("surname");
						map.remove("docNumber");
						filter.setCollection((Collection) pt.filterByExample(sType+"ShowType", ins, map).getInstances());
			   }
			}
				
		} else 
			filter.setCollection((Collection) pt.filterByExample("FullShowType", ins).getInstances());

		filter.setFilterPrefix(sType+"ShowType");

		ctx.putSessionObject("_form", filter);
		PropertiesUtil.update(prop, nick);					
	}

	private Map<String,Object> preProcess(Context ctx,Parameters param,Instance in,HttpServletRequest request,String prevType){
		Map<String,Object> map = new HashMap<String, Object>();

		String declType = in.getType().getName();
		// Switching to a different type from the last one resets paging to the first page.
		if (!prevType.equals(declType)){
			ctx.getSession().setAttribute("pageIndex","0");
		}
		String type = in.getType().getName();
		
		ctx.putSessionObject("dType", "kec");
		String anyCode = get("unp.code", param, request, "kec", type);
		String anyName = get("anyName", param, request, "kec", type);
		String anyDate = get("anyDate", param, request, "kec", type);
		String anyOffDate = get("anyOffDate", param, request, "kec", type);
		String acceptNumber = get("acceptNumber", param, request, "kec", type);	
		String regNumber1 = get("regNumber1", param, request, "kec", type);
		String regNumber2 = get("regNumber2", param, request, "kec", type);
		String surname = get("surname", param, request, "kec", type);
		String docNumber = get("docNumber", param, request, "kec", type);
		String nomCode = get("nomenclature.code", param, request, "kec", type);		
		String nomDesc = get("nomDesc", param, request, "kec", type);
	
		set(map, "unp.code", anyCode, "kec", type);
		set(map, "anyName", anyName, "kec", type);
		set(null, "anyDate", Format.b(Date.class,anyDate), "kec", type);
		set(map, "anyOffDate", Format.b(Date.class,anyOffDate), "kec", type);
		set(map, "nomenclature.code", nomCode, "kec", type);
		set(map, "nomDesc", nomDesc, "kec", type);	    
	    set(map, "acceptNumber", acceptNumber, "kec", type);
	    set(map, "regNumber1", regNumber1, "kec", type);
	    set(map, "regNumber2", regNumber2, "kec", type);
	    set(map, "surname", surname, "kec", type);
	    set(map, "docNumber", docNumber, "kec", type);
	    
		ctx.putSessionObject("kecanyCode", anyCode);		
		ctx.putSessionObject("kecanyName", anyName);		
		ctx.putSessionObject("kecanyDate", anyDate);		
		ctx.putSessionObject("kecanyOffDate", anyOffDate);
		
		ctx.putSessionObject("kecnomCode", nomCode);
		ctx.putSessionObject("kecnomDesc", nomDesc);
		ctx.putSessionObject("kecacceptNumber", acceptNumber);
		ctx.putSessionObject("kecregNumber1", regNumber1);
		ctx.putSessionObject("kecregNumber2", regNumber2);
		ctx.putSessionObject("kecsurname", surname);
		ctx.putSessionObject("kecdocNumber", docNumber);
		
		
		
		// The example instance carries each filter as text from Format.b under its own field
		// names, so unp.code becomes anyCode and nomenclature.code becomes nomCode.
		Util.set(in,Format.b(String.class,anyCode),"anyCode");
		Util.set(in,Format.b(String.class,anyName),"anyName");
		Util.set(in,Format.b(String.class,anyDate),"anyDate");
		Util.set(in,Format.b(String.class,anyOffDate),"anyOffDate");
		
		
		
		Util.set(in,Format.b(String.class,nomCode),"nomCode");
		Util.set(in,Format.b(String.class,nomDesc),"nomDesc");
		Util.set(in,Format.b(String.class,acceptNumber),"acceptNumber");
		Util.set(in,Format.b(String.class,regNumber1),"regNumber1");
		Util.set(in,Format.b(String.class,regNumber2),"regNumber2");
		Util.set(in,Format.b(String.class,surname),"surname");
		Util.set(in,Format.b(String.class,docNumber),"docNumber");
		
		// without a date filter the list starts from a fixed default date
		Date d = (Date) Format.b(Date.class,anyDate);
		if (d==null){
			Util.set(in,Util.getDate("01.04.2006"),"declarationDate");
			Util.set(in,Util.getDate("01.04.2006"),"documentDateTime");
		} else {
			Util.set(in,d,"declarationDate");
			Util.set(in,d,"documentDateTime");
		}
				
	   return map;  
	}
		
	/**
	 * Blank strings go into the map as null so that an empty field does not filter; other values
	 * go in unchanged. The property key joins type, kind and name: type "KECDTDeclaration", kind
	 * "kec" and name "surname" give "KECDTDeclarationkecsurname". When Format.c returns null, the
	 * saved entry is left as it was.
	 */
	private void set(Map<String,Object> map,String name,Object value,String kindType,String type) 
	{			
		if (map!=null)
		if (value instanceof String){
			map.put(name, value == null ? null : (((String)value).trim().length() == 0 ? null : value));
		} else
			map.put(name, value);
				
		String valStr = Format.c(value);
		if (valStr != null)
			prop.put(type + kindType + name, valStr.toString().trim());
	}
	

	/**
	 * Any non-null parameter value wins over the saved property; only a missing parameter falls
	 * back to it. The request argument is not read.
	 */
	private String get(String name,Parameters param,HttpServletRequest request,String kindType,String type) 
	{
		String value = param.getParameterValue(name);
		
		if (value == null) {
			return prop.getProperty(type + kindType + name);
		} else 
			return value;
	}
	
}
