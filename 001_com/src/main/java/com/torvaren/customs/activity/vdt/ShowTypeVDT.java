/*
 * Builds the filtered, paged list of declarations for the selected type and stores it in the
 * session as form "_form". process loads the user's properties by nick, creates an empty example
 * instance of the requested type and calls preProcess. preProcess reads the filter inputs, writes
 * them into that instance and into a map of extra criteria, and saves them in the session under
 * the typeKind prefix. process then picks a named query from the inputs, runs filterByExample with
 * the page size, puts the results into a Filter and writes the properties back.
 */
package com.torvaren.customs.activity.vdt;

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

/** Активность выборки объектов темповых деклараций  */
public class ShowTypeVDT implements Activity{
	
	/**
	 * Loaded on each call from the user's nick in process and saved back under the same nick at
	 * its end; it is held in the field only between those two steps.
	 */
	private Properties prop;	
	final String typeKind = "vdtAll"; // Префикс видов настроек фильтра
	
	/**Выборка объектов присланной темповой декларации  
	 */	
	public void process(
			Context ctx, 
			ActionMapping mapping, 
			HttpServletRequest request, 
			HttpServletResponse response,
			Parameters param) throws Exception {

        Form user = (Form)request.getSession().getAttribute("_user");
    	String nick = (String) Util.get(user.getInstance(), "nick");
    	prop = PropertiesUtil.load(nick);
		// Признак показа всех объектов
		boolean isShowAll = param.getParameterValue("show_all")!=null;
        String typeName = request.getParameter("typeName");
       	Type type = ctx.getTypeFactory().getType( typeName );       	
       	// Новый экземпляр фильтра
        Instance ins = type.newInstance();
        // Определение типа декларации (ВДТ)
        String sType = get("selectType", param, request);
        // get returns "" for an absent parameter, so an empty type is the usual default; it is
        // also the prefix of every query name built below, e.g. "" gives "ShowType".
        if(sType==null) sType = "";
		// Количество отображаемых результатов в одной странице
		String size = get("listSize", param, request);
		// A blank size falls back to 20 rows; a non-numeric value makes Integer.parseInt below
		// throw NumberFormatException.
		if (size==null || "".equals(size.trim())) size = "20";
		// Запись выбранного типа декларации в контекст сеанса
        ctx.putSessionObject(this.getType(ins) +"selectType", sType);
		// Регистрация формы фильтра
        Filter filter = new Filter( typeName, ins, null, type, "", sType+"ShowType");
        // Определение реквизитов фильтра, выбранных пользователем
        Map<String,Object> map = preProcess(ctx, param, ins, request, typeName); // Реквизиты фильтра, выбранные пользователем
        // Записываем в фильтр имя текущего пользователя
        Util.set(ins, Util.get(user.getInstance(), "nick"), "nick");
        // Запрашиваем список объектов, удовлетворяющих фильтру
        PredictableType pt = (PredictableType)type;
        pt.setPageSize(Integer.parseInt(size));
        if(!isShowAll) {
        	// Blank inputs are already null in the map, because set in preProcess turns blank
        	// strings into null, so an empty document number is dropped from the criteria. A given
        	// number switches to the "Pc" query variant, e.g. sType "" becomes "Pc".
        	if (map.get("numberDoc") == null) map.remove("numberDoc");
            else sType += "Pc";
        	// With no goods code, goods description or country entered, those three keys plus
        	// prDocumentNumber, customs mode, electronic sign and procedure are removed and the
        	// base query sType+"ShowType" runs. Any one of the three selects sType+"AddShowType"
        	// with the full map; e.g. numberDoc "12" and nomDesc "wood" give "PcAddShowType".
        	if (( map.get("nomenclature.code") == null )&&
        	    ( map.get( "nomDesc") == null )&&
        	    ( map.get( "country.alpha2" )) == null )
        	{
        		map.remove("nomenclature.code");
        		map.remove("nomDesc");
        		map.remove("country.alpha2");
        		map.remove("prDocumentNumber");
        		map.remove("customsModeCode");
        		map.remove("electronicDocumentSign");
        		map.remove("customsProcedure");
        		filter.setCollection((Collection)pt.filterByExample(
        				sType+"ShowType", ins, map).getInstances());
        	}
        	else {
        		filter.setCollection((Collection)pt.filterByExample(
            				sType+"AddShowType", ins, map).getInstances());
        	}
        }   else {
        	// show_all ignores the entered criteria map and runs the fixed "FullShowTypeNotTrash"
        	// query with only the example instance.
        	filter.setCollection((Collection)pt.filterByExample(
    				"FullShowTypeNotTrash", ins).getInstances());
        }
        // Uses the possibly "Pc"-suffixed sType, unlike the prefix passed to the Filter
        // constructor above.
        filter.setFilterPrefix(sType+"ShowType"); // свойство-фильтр для разметки
        // Запись формы в контекст сессии
        ctx.putSessionObject("_form", filter); 
		PropertiesUtil.update(prop,nick);
		
	}
    
	/**Определение реквизитов фильтра, введенных пользователем  */
    private Map<String,Object> preProcess(Context ctx, Parameters param, Instance in, 
    		HttpServletRequest request, String typeName) {
		Map<String,Object> map = new HashMap<String,Object>();
		// Сброс страничника
		ctx.getSession().setAttribute("pageIndex", "0");		
		// Запись в контекст сеанса кода типа декларации
		ctx.putSessionObject("dType", typeKind);		
		// Извлечение реквизитов фильтра		
		String anyCode = get("unp.code", param, request);
		String anyName = get("anyName", param, request);
		String anyDate = get("anyDate", param, request);
		String anyOffDate = get("anyOffDate", param, request);
		String nomCode = get("nomenclature.code", param, request);
		String nomDesc = get("nomDesc", param, request);
		String acceptNumber = get("acceptNumber", param, request);
		String regNumber1 = get("regNumber1", param, request);
		String regNumber2 = get("regNumber2", param, request);
		String customsProcedure = get("customsProcedure", param, request);
		String customsModeCode = get("customsModeCode", param, request);
		String electronicDocumentSign = get("electronicDocumentSign", param, request);
		String prDocumentNumber = get("prDocumentNumber", param, request);
		String numberDoc = get("numberDoc", param, request);
		String countryAlpha2 = get("country.alpha2", param, request);
		String fillerSurname = get("fillerSurname", param, request);
		// For any type other than VDTDeclaration, the customs procedure, customs mode and
		// electronic-sign values come from the parent context's "_form" instance and replace what
		// the request sent. The parent context must therefore hold such a form.
		if(!"VDTDeclaration".equals(typeName)){
			Form form= (Form) ctx.getParent().getSessionObject("_form");
			customsProcedure=(String) Util.get(form.getInstance(), "customsProcedure");
			customsModeCode=(String) Util.get(form.getInstance(), "CustomsMode.code");	
			electronicDocumentSign=(String) Util.get(form.getInstance(), "ElectronicDocumentSign");
		}
		// Запись реквизитов (кроме тех, которые мы используем непосредственно)
		set(map, "unp.code", anyCode);
		set(map, "anyName", anyName);
		set((Map<String,Object>)null, "anyDate", Format.b(Date.class, anyDate));
		set(map, "anyOffDate", Format.b(Date.class, anyOffDate));
		set(map, "nomenclature.code", nomCode);
		set(map, "nomDesc", nomDesc);
		set(map, "country.alpha2", countryAlpha2);
		set(map, "acceptNumber", acceptNumber);
		set(map, "regNumber1", regNumber1);
		set(map, "regNumber2", regNumber2);
		set(map, "customsProcedure", customsProcedure);
		set(map, "customsModeCode", customsModeCode);
		set(map, "electronicDocumentSign", electronicDocumentSign);
		set(map, "prDocumentNumber", prDocumentNumber);
		set(map, "numberDoc", numberDoc);
		if("DTDeclaration".equals(typeName)){
			set(map,"customsProcedure", customsProcedure);
			set(map,"customsModeCode", customsModeCode);
		}
		// The filler surname becomes a map criterion only for DT and KDT declarations; for VDT it
		// is set directly on the example instance further down.
		if(Util.instanceOf(in, "DTDeclaration") || Util.instanceOf(in, "KDTDeclaration")) 
			set(map, "fillerSurname", fillerSurname);
			
		// These three are stored after the parent-form override, so the session keeps the values
		// actually used in the query.
		ctx.putSessionObject(typeKind+"electronicDocumentSign", electronicDocumentSign);
		ctx.putSessionObject(typeKind+"customsProcedure", customsProcedure);
		ctx.putSessionObject(typeKind+"customsModeCode", customsModeCode);
		// Записываем введенные данные в контекст сеанса (понадобится для пейджинга)
		ctx.putSessionObject(typeKind+"anyCode", anyCode);
		ctx.putSessionObject(typeKind+"anyName", anyName);
		ctx.putSessionObject(typeKind+"anyDate", anyDate);
		ctx.putSessionObject(typeKind+"anyOffDate", anyOffDate);
		ctx.putSessionObject(typeKind+"nomCode", nomCode);
		ctx.putSessionObject(typeKind+"nomDesc", nomDesc);
		ctx.putSessionObject(typeKind+"countryAlpha2", countryAlpha2);
		ctx.putSessionObject(typeKind+"acceptNumber", acceptNumber);
		ctx.putSessionObject(typeKind+"regNumber1", regNumber1);
		ctx.putSessionObject(typeKind+"regNumber2", regNumber2);
		ctx.putSessionObject(typeKind+"prDocumentNumber", prDocumentNumber);
		ctx.putSessionObject(typeKind+"numberDoc", numberDoc);
		if(Util.instanceOf(in, "DTDeclaration") || Util.instanceOf(in, "KDTDeclaration")) 
			ctx.putSessionObject(typeKind+"fillerSurname", fillerSurname);
		// Записываем выбранные данные в объект-фильтр
		Util.set(in, Format.b(String.class, anyCode), "sender.code");
		Util.set(in, Format.b(String.class, anyCode), "recipient.code");
		Util.set(in, Format.b(String.class, anyCode), "declarant.code");
		Util.set(in, Format.b(String.class, anyName), "sender.name");
		Util.set(in, Format.b(String.class, anyName), "recipient.name");
		Util.set(in, Format.b(String.class, anyName), "declarant.name");
		Util.set(in, Format.b(String.class, anyName), "outNumber");
		Util.set(in, Format.b(String.class, regNumber1), "regNumber1");
		Util.set(in, Format.b(String.class, regNumber2), "regNumber2");
		Util.set(in, Format.b(String.class, acceptNumber), "acceptNumber");
		Util.set(in, Format.b(String.class, customsModeCode), "CustomsMode.code");
		Util.set(in, Format.b(String.class, customsProcedure), "customsProcedure");
		Util.set(in, Format.b(String.class, electronicDocumentSign), "ElectronicDocumentSign");
		Util.set(in, Format.b(String.class, countryAlpha2), "country.alpha2");
		if(Util.instanceOf(in, "VDTDeclaration")) 
			Util.set(in, Format.b(String.class, fillerSurname), "filler.surname");
		// Without a parsable date, declarationDate is set to a fixed default, so the example
		// instance always carries a date criterion.
		Date d = (Date)Format.b(Date.class, anyDate);
		if (d == null)
			Util.set(in, Util.getDate("01.04.2006"), "declarationDate" );
		else	
			Util.set(in, d, "declarationDate" ); // По введенной хотя бы одной дате
		return map;
	}

    /**
     * Stores a value under name, turning null, empty or whitespace-only strings into null;
     * non-string values such as parsed dates go in unchanged. A null map makes the call a no-op.
     */
    private void set(Map<String,Object> map,String name,Object value){
    	if (map == null) return;
    	if(value instanceof String){
    		value=(String)value;
    		value = (value==null) ? null :
    				(((String)value).trim().length()==0 ? null : value);
    	}
    	map.put(name, value);
    }
    
    /**
     * Returns the parameter from param, mapping a missing value to "" so callers never get null;
     * e.g. an absent "listSize" yields "", and process then uses 20.
     */
    private String get(String name, Parameters param, HttpServletRequest request){
    	String value = param.getParameterValue(name);
        if (value == null) return "";
    	return value;
    }
    
	private String getType(Instance instance){
		String type=null;
		if(Util.instanceOf(instance, "VDTDeclaration"))
			type = typeKind;
		return type;
	}
}
