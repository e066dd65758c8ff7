/*
 * Synchronizes one component field of the session form with its classifier and returns a
 * JSONDefinition describing what the client should fill in. control first updates the form from
 * the request, then tries a direct lookup by the "iid" parameter; failing that, it builds an
 * example instance from the component value and filters the basis type with it. createJSON turns
 * the result into the response: zero matches give a not-found message, one match gives a Choice of
 * values, several set the need-filter flag. control stores the context in current, and
 * getCollection reads the form through that field, so getCollection only works after control has
 * run.
 */
package com.torvaren.customs.controls;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class SynchronizeControl implements Control, PaymentConstants {
  private Logger log = Logger.getLogger(this.getClass());

  /**
   * Set by control; getCollection reads the session form through it.
   */
  protected Context current = null;  
  /**
   * Response built up by this object: control and createJSON add messages, choices and the
   * need-filter flag to it.
   */
  protected JSONDefinition definition = new JSONDefinition();
  /**
   * Single record matched by the last createJSON call; getInstance exposes it.
   */
  protected Instance ins = null;
  protected HttpServletRequest request = null;
  private Instance filterInstance = null;
  /**
   * Запись, найденная по идентификатору из параметра "iid".
   */
  protected Instance createdByInstance = null;

  /**
   * Raised for "nomenclature" and "additionalCode"; getCollection substitutes liabilityDate only
   * while it is true.
   */
  private boolean isNomenclatureField = false;
  
  public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, 
  	      Parameters param) throws Exception {
    Date globalDate = Util.getGlobalDate(request);  	
    current = ctx;
    this.request = request;
        
    Enumeration<String> en = param.getParametersNames();
    while (en.hasMoreElements()) {
      String el = en.nextElement();
      log.debug(el + "=" + param.getParameterValue(el));
    }
    
    Form form = (Form) ctx.getSessionObject("_form");
    // Updating the form first means every later read of the form instance sees the submitted
    // values.
    form.update(param);
    // When "iid" resolves a record, the response already holds its choice and the filter search is
    // skipped.
    if (createByInstance(ctx, response, param)) {
      return definition;
    }
    Instance in = form.getInstance();
    Type type = in.getType();
    String name = param.getParameterValue("typeName");

    if(name.equals("nomenclature")){
    	isNomenclatureField = true;
    }
    // typeName must name a ComponentAttribute of the form type; curr is its current value on the
    // form.
    ComponentAttribute attr = (ComponentAttribute) type.getAttribute(name);
    Instance curr = (Instance) Util.get(in, name);    
    
    //при synchOnlyField в фильтр попадает только значение изменённого поля
    String field = param.getParameterValue("currentName");
    // currentName is expected to be "<typeName>.<field>", e.g. typeName "nomenclature" and
    // currentName "nomenclature.code" give fieldName "code"; a currentName no longer than typeName
    // makes substring throw.
    String fieldName = field.substring(name.length()+1);
	Attribute fieldAttr = form.getAttribute(field);
    String[] key = fieldAttr.getAnnotation("synchOnlyField");
    // With synchOnlyField the example carries only the changed field, so other filled parts of the
    // component do not narrow the search.
    if (key != null && key.length > 0 && key[0].equalsIgnoreCase("true")) {
    	curr = attr.getBasisType().newInstance();
    	Util.set(curr, Util.get(in, field), fieldName);
    } else {
    	curr = Util.copy(curr, attr.getBasisType().newInstance());
    }

    setFilterInstance(curr);
    
    Date filterDate = null;
    // Two annotation routes both take applyRateDate from the session "global_instance"; without
    // that instance or value the request's global date stays in use.
    String[] filterOnDateField = attr.getAnnotation("filterOnApplyRateDate");
    if (filterOnDateField != null && filterOnDateField.length > 0 && filterOnDateField[0].equalsIgnoreCase("true")) {
      Instance dec = (Instance)request.getSession().getAttribute("global_instance");
      if (dec != null) {
        filterDate = (Date)Util.get(dec,"applyRateDate");
      }
    }
    
    String filterOnVdtOrDeclarationDate = Util.getFirstValueOfMeta(attr.getBasisType(), attr.getName(), "filterOnVdtOrDeclarationDate");
    if("true".equalsIgnoreCase(filterOnVdtOrDeclarationDate)){
    	Instance dec = (Instance)request.getSession().getAttribute("global_instance");
        if (dec != null) {
          filterDate = (Date)Util.get(dec,"applyRateDate");
        }
    } 
    
    if (filterDate != null) {
      globalDate = filterDate;
    }
    
    // Both bounds of the example get the same date before the "OnOff" filter runs.
    Util.set(curr, globalDate, "onDate");
    Util.set(curr, globalDate, "offDate");
    //для additionalCode фильтруем по датам d_on/d_off и коду nomenclature.code
    if("additionalCode".equals(name)) {
        Util.set(curr, globalDate, "d_on");
        Util.set(curr, globalDate, "d_off");
        Util.set(curr, Util.get(in, "nomenclature.code"), "code_tnved_10");
        isNomenclatureField = true;
    } 
    
    // The query runs before the two checks below, so it is executed even when its result is not
    // turned into a choice.
    PageableCollection col = (PageableCollection) getCollection(curr); 
    
    //для ECWaybillPayments со способом 1070 подставляем валюту 933
    if(in.getType().toString().equals("ECWaybillPayments") &&
    		"1070".equals(Util.get(in, "mode.code"))) {
    	// This choice is added ahead of any record choice from createJSON.
    	Choice ch = new Choice();
	    ch.add("currency.code","","933", 0);
	    definition.addChoice(ch);
    }
    // An example whose code_tnved_4 is "0000" returns without createJSON, so no not-found message
    // or record choice is produced.
    if("additionalCode".equals(name) && "0000".equals(Util.get(curr, "code_tnved_4"))) {
    	return definition;
    }
    createJSON(col, param, name);
    
    return definition;
  }

  /**
   * For an STWare form with the flag raised and a non-empty liabilityDate, all four date
   * attributes of the example are overwritten with that date, replacing the global or rate date
   * set by control.
   */
  protected Collection<Instance> getCollection(Instance curr){
	  Instance in = ((Form)current.getSessionObject("_form")).getInstance();
	  if(Util.instanceOf(in, "STWare") && isNomenclatureField){
		  //подставляем дату liabilityDate, если она задана
		  if(!Util.isEmptyOrNull(in, "liabilityDate")){
			  Date liabilityDate = (Date)Util.get(in, "liabilityDate");
			  Util.set(curr, liabilityDate, "onDate");
			  Util.set(curr, liabilityDate, "offDate");
			  Util.set(curr, liabilityDate, "d_on");
			  Util.set(curr, liabilityDate, "d_off");
		  }		  
	  }
      PredictableType ct = (PredictableType) curr.getType();
      ct.setPageSize(10);
	  return ct.filterByExample("OnOff", curr).getInstances();
  }
  
  /**
   * Resolves "iid" against the basis type of the attribute chosen by getTypeName. It returns false
   * for a missing id, an unknown record, or a non-numeric id (the NumberFormatException is printed
   * and swallowed), letting control fall back to filtering.
   */
  protected boolean createByInstance(Context ctx, HttpServletResponse response, 
	      Parameters param) throws Exception {
	  	    
	  	    String id = param.getParameterValue("iid");
	  	    Form form = (Form) ctx.getSessionObject("_form");    
	  	    Type type = form.getType();
	        String name = getTypeName(param);
	  	    
	  	
	  	    if (id != null) {
	  	      try {
	  	        ComponentAttribute attr = (ComponentAttribute) type.getAttribute(name);
	  	        type = attr.getBasisType();
	  	        
	  	        Instance in = type.getInstance(new Long(id));
	  	        if (in == null) {
	  	    		return false;
	  	    	}
	  	
	  	        Collection<Instance> col = new ArrayList<Instance>();
	  	        col.add(in);
	  	        createJSON(col, param, name);
                // Recorded only after createJSON has put the record into the response.
                createdByInstance = in;
	  	        return true;
	  	      } catch (NumberFormatException e) {
	  	    	  e.printStackTrace();
	  	      }
	  	    }
	  	    return false;
	   }
  
  /**
   * Variant that looks the record up in an explicitly named type and keys the choice by the raw
   * typeName parameter, without the getTypeName mapping.
   */
  protected boolean createByInstance(Context ctx, HttpServletResponse response,
          Parameters param, String typeName) throws Exception {
  	    
  	    String id = param.getParameterValue("iid");
  	    Type type = ctx.getTypeFactory().getType(typeName);
  	    String name = param.getParameterValue("typeName");
  	    if (id != null) {
  	      try {
  	        Instance in = type.getInstance(new Long(id));
  	        if (in == null) {
  	    		return false;
  	    	}
                  
  	        Collection<Instance> col = new ArrayList<Instance>();
  	        col.add(in);
  	        createJSON(col, param, name);
	  	    createdByInstance = in;
  	        return true;
  	      } catch (NumberFormatException e) {
  	  	    e.printStackTrace();
  	      }
  	    }
  	    return false;
   }
  
  /**
   * Maps zero, one or several matches to message, choice or need-filter. For one match, every
   * request parameter starting with "<name>." becomes a choice entry keyed by the full parameter
   * name and valued from the record.
   */
  protected void createJSON(Collection<Instance> col, Parameters param, String name) throws Exception {
	    if (col.size() == 0) {
	      definition.addMessage("Такого значения в классификаторе не найдено.");
	    } else if (col.size() == 1){
	      Instance in = col.iterator().next();
	      ins = in;
	      Type type = in.getType();
	      Enumeration<String> en = param.getParametersNames();
	      Choice ch = new Choice(); 
	      while (en.hasMoreElements()) {
	        String el = en.nextElement(); 
	        if (el != null && el.startsWith(name + ".")) {
	          // startsWith guarantees the prefix sits at index 0, so this strips it:
	          // "nomenclature.code" with name "nomenclature" gives "code".
	          String attrName = el.substring(el.indexOf(name + ".") + (name + ".").length());
	          Object obj = Util.get(in, attrName);
	          Attribute attr = type.getAttribute(attrName);
	          //пропускаем параметры без атрибута в типе
            if (attr == null) {
              continue;  
            }            
            String d = "";
	          String[] desc = attr.getAnnotation("description");
	          if (desc != null && desc.length > 0) {
	            d = desc[0];
	          }
	          if (obj != null) {
	            // These numeric types are passed unformatted; any other value, Long included, goes
	            // through Format.c, and null becomes Format.c("").
	            if (obj instanceof Double || obj instanceof Float || obj instanceof Integer || obj instanceof BigDecimal) {
	              ch.add(el, d, obj, 0);
	            } else {
	              ch.add(el, d, Format.c(obj), 0);
	            }            
	          } else {
	            ch.add(el, d, Format.c(""), 0);
	          }
	        }
	      }
	      definition.addChoice(ch);
	    } else {
	      // Several matches leave ins unchanged and let the client ask for a narrower filter.
	      definition.setNeedFilter(true);
	    }
   }

public Instance getFilterInstance() {
	return filterInstance;
}

public void setFilterInstance(Instance filterInstance) {
	this.filterInstance = filterInstance;
}

public Instance getInstance() {
	return ins;
}

public void setInstance(Instance nom) {
	this.ins = nom;
}


/**
 * Maps "declarant" or "carrier" to the foreign attribute name when the matching country parameter
 * is present and not "BY". For example, typeName "carrier" with carrierOrgRegCountryCode.alpha2
 * "DE" gives "carrierForeign". A missing country keeps the original name.
 */
private String getTypeName(Parameters param){
	String name = param.getParameterValue("typeName");
	   //Если страна регистрации организации не BY
    String declarantOrgRegCountryCode = param.getParameterValue("declarantOrgRegCountryCode.alpha2");
    String carrierOrgRegCountryCode = param.getParameterValue("carrierOrgRegCountryCode.alpha2");
  	  if(name.equals("declarant") && declarantOrgRegCountryCode != null &&
  			  !declarantOrgRegCountryCode.equals("BY")){
  		  return "declarantForeign";
  	  }else if(name.equals("carrier") && carrierOrgRegCountryCode != null &&
  			  !carrierOrgRegCountryCode.equals("BY")){
  		  return "carrierForeign";
  	  }else{
  		  return name; 
  	  }
}
}
