/*
 * Looks up the carrier subject of a form, treating domestic and foreign carriers differently. A
 * domestic carrier, as decided by isRB, is handed to TSSubjectUpdateControl unchanged. For any
 * other carrier, NewForeignSubjectClassifier is searched by example: a single non-system match is
 * updated from the form, no match creates and stores a new record, and several matches ask the
 * client to filter. The name on the form is captured before form.update so that it reflects the
 * state before this request. The overridden createJSON always writes the same eight fields, so the
 * form is refilled from whichever record was found or created.
 */
package com.torvaren.customs.controls;

import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.type.PredictableType;

public class TDCarrierSubjectUpdateControl extends TSSubjectUpdateControl {

  // Перевозчик считается из РБ, если код страны 112 или страна не указана. Иначе ищем в NewForeignSubjectClassifier.
  private boolean isRB(Instance dec) {
		String code = (String)Util.get(dec, "carrierOrgRegCountryCode.code");
		if(dec.getName().equals("EpiAutoDeclaration") || dec.getName().equals("EpiRailwayDeclaration") || 
				dec.getName().equals("EpiAutoWareConsignment") || dec.getName().equals("EpiRailwayWareConsignment") ||
				dec.getName().equals("EpiAirDeclaration")){
			code = (String)Util.get(dec, "carrierCountry.code");
		}
		if(!("112".equals(code) || code == null)){
			return false;
		}
		return true;
  }
  
  @Override
  public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, 
  	      Parameters param) throws Exception {
    Form form = (Form) ctx.getSessionObject("_form");
    	
    // The domestic case returns before form.update, leaving the update to the superclass.
    if(isRB(form.getInstance())){
		return super.control(ctx, mapping, request, response, param);
	}
    
    Date globalDate = Util.getGlobalDate(request);
    
    String name = param.getParameterValue("typeName");
    // Read before form.update, so formOldName holds the name from before this request, or "" when
    // there was none.
    String formOldName = Util.get(form.getInstance(), name+".name") == null?
    		"": (String)Util.get(form.getInstance(), name+".name");
    form.update(param);
    // A record found by "iid" is taken straight from the foreign classifier, bypassing the search
    // below.
    if (createByInstance(ctx, response, param, "NewForeignSubjectClassifier")) {
      return definition;
    }
    Instance in = form.getInstance();
    Type type = in.getType();
    
    ComponentAttribute attr = (ComponentAttribute) type.getAttribute(name);
    Instance curr = (Instance) Util.get(in, name);
    // The example is passed through Util.copy twice: first into the attribute's basis type, then
    // into a classifier instance, which carries the search fields.
    curr = Util.copy(curr, attr.getBasisType().newInstance());
    Instance newCurr = ctx.getTypeFactory().getType("NewForeignSubjectClassifier").newInstance();
    Util.copy(curr, newCurr);
    //значение code с формы используется как uniqueNumber
    String uniqueNumber = (String)Util.get(in, name+".code");
    Util.set(newCurr, uniqueNumber, "uniqueNumber");

    Util.set(newCurr, globalDate, "onDate");
    Util.set(newCurr, globalDate, "offDate");    
    //есть уникальный номер - ищем по номеру; иначе, если на форме было наименование, - по совпадению
    String prefix = "OnOffInsert";
        // For example, a form code "A1" selects "OnOffInsertByNumber"; an empty code with an
        // earlier name selects "OnOffEquals"; otherwise "OnOffInsert" is used.
        if(!Util.isEmptyOrNull(newCurr, "uniqueNumber")){
            prefix = "OnOffInsertByNumber";
        }else if(formOldName.length()>0){
        	prefix = "OnOffEquals";
        }
    PredictableType ct = (PredictableType) newCurr.getType();
    ct.setPageSize(10);
    Collection<Instance> col = ct.filterByExample(prefix, newCurr).getInstances();
    
    if (col.size() == 1) {
      Instance sub = col.iterator().next();

      // isSystem must be non-null here, since unboxing a null Boolean throws NullPointerException;
      // system records are only read, never updated.
      Boolean isSystem = (Boolean)Util.get(sub, "isSystem");
      // Обновляем данные несистемной записи
      if (! isSystem) {
          // Здесь сравниваем, не поменялось ли name
          String newName = (String)Util.get(form.getInstance(), name+".name");
          String oldName = (String)Util.get(sub, "name");
          // A non-empty changed form name is written to the record; otherwise the record's name is
          // copied back to the form, which also fills an empty form name.
          if (newName != null && newName.length() > 0 && !(newName.equals(oldName))) {
              Util.set(sub, newName, "name");
          } else {
              Util.set(form.getInstance(), Util.get(sub, "name"), name+".name");
          }
           // Address fields are compared only when the name was not changed by this request. Each
           // one is written only when the form value is non-empty and different, so an empty form
           // field never clears a stored value.
           if(newName!=null && newName.equals(formOldName)){
            // Здесь сравниваем, не поменялся ли почтовый индекс
                String newpostalCode = (String)Util.get(form.getInstance(), name+".postalCode");
    	          String oldpostalCode = (String)Util.get(sub, "postalCode");
    	          if (newpostalCode != null && newpostalCode.length() > 0 && !(newpostalCode.equals(oldpostalCode))) {
    	        	  Util.set(sub, newpostalCode, "postalCode");
    	          }
    	          
    	        // Здесь сравниваем, не поменялось ли название области
    	        String newregion = (String)Util.get(form.getInstance(), name+".region");
    	          String oldregion = (String)Util.get(sub, "region");
    	          if (newregion != null && newregion.length() > 0 && !(newregion.equals(oldregion))) {
    	        	  Util.set(sub, newregion, "region");
    	          }
    	          
    	        // Здесь сравниваем, не поменялось ли название города
    	        String newcity = (String)Util.get(form.getInstance(), name+".city");
    	          String oldcity = (String)Util.get(sub, "city");
    	          if (newcity != null && newcity.length() > 0 && !(newcity.equals(oldcity))) {
    	        	  Util.set(sub, newcity, "city");
    	          }
    	          
    	        // Здесь сравниваем, не поменялось ли название улицы
    	        String newstreetHouse = (String)Util.get(form.getInstance(), name+".streetHouse");
    	          String oldstreetHouse = (String)Util.get(sub, "streetHouse");
    	          if (newstreetHouse != null && newstreetHouse.length() > 0 && !(newstreetHouse.equals(oldstreetHouse))) {
    	        	  Util.set(sub, newstreetHouse, "streetHouse");
    	          }
    	          
    	        // Здесь сравниваем, не поменялся ли дом
    	        String newHouse = (String)Util.get(form.getInstance(), name+".house");
    	          String oldHouse = (String)Util.get(sub, "house");
    	          if (newHouse != null && newHouse.length() > 0 && !(newHouse.equals(oldHouse))) {
    	        	  Util.set(sub, newHouse, "house");
    	          }
    	          
    	        // Здесь сравниваем, не поменялось ли помещение
    	        String newRoom = (String)Util.get(form.getInstance(), name+".room");
    	          String oldRoom = (String)Util.get(sub, "room");
    	          if (newRoom != null && newRoom.length() > 0 && !(newRoom.equals(oldRoom))) {
    	        	  Util.set(sub, newRoom, "room");
    	          }

    	          
    	        // The record is stored only inside this branch.
    	        sub.store();
           }
        }
        // Called for system records too, so the form is refilled from the matched record either
        // way.
        createJSON(col, param, name);
    } else if (col.size() == 0) {
    	String currName = param.getParameterValue("currentName");
    	if (currName == null) {
    		currName = "";
    	}
    	// When the edited field is a name, e.g. currentName "carrier.name", the address values are
    	// ignored and saved as empty strings.
    	boolean isName = currName.endsWith(".name");
      Instance sub = ct.newInstance();
      
      String newName = (String)Util.get(form.getInstance(), name+".name");
      Util.set(sub, newName, "name");
      
      // Read from "<name>Foreign.uniqueNumber", the same key createJSON writes back; a missing
      // value is stored as "".
      String newUniqueNumber = (String)Util.get(form.getInstance(), name+"Foreign.uniqueNumber");
      if (newUniqueNumber != null && newUniqueNumber.length() != 0) {
    	  Util.set(sub, newUniqueNumber, "uniqueNumber");
      } else {
    	  Util.set(sub, "", "uniqueNumber");
      }
      
      String newpostalCode = isName? null : (String)Util.get(form.getInstance(), name+".postalCode");
      if (newpostalCode != null && newpostalCode.length() != 0) {
    	  Util.set(sub, newpostalCode, "postalCode");
      } else {
    	  Util.set(sub, "", "postalCode");
      }

      String newregion = isName? null : (String)Util.get(form.getInstance(), name+".region");
      if (newregion != null && newregion.length() != 0) {
    	  Util.set(sub, newregion, "region");
      } else {
    	  Util.set(sub, "", "region");
      }
      
      String newcity = isName? null : (String)Util.get(form.getInstance(), name+".city");
      if (newcity != null && newcity.length() != 0) {
    	  Util.set(sub, newcity, "city");
      } else {
    	  Util.set(sub, "", "city");
      }

      String newstreetHouse = isName? null : (String)Util.get(form.getInstance(), name+".streetHouse");
      if (newstreetHouse != null && newstreetHouse.length() != 0) {
    	  Util.set(sub, newstreetHouse, "streetHouse");
      } else {
    	  Util.set(sub, "", "streetHouse");
      }
      
      String newHouse = isName? null : (String)Util.get(form.getInstance(), name+".house");
      if (newHouse != null && newHouse.length() != 0) {
    	  Util.set(sub, newHouse, "house");
      } else {
    	  Util.set(sub, "", "house");
      }
      
      String newRoom = isName? null : (String)Util.get(form.getInstance(), name+".room");
      if (newRoom != null && newRoom.length() != 0) {
    	  Util.set(sub, newRoom, "room");
      } else {
    	  Util.set(sub, "", "room");
      }
      // Only onDate is set. isSystem is false, so a later search that matches this record can
      // update it through the branch above.
      Util.set(sub, globalDate, "onDate");
      Util.set(sub, Boolean.FALSE, "isSystem");
      sub.store();
      // Wrapping the stored record in a one-element list makes createJSON take its single-record
      // path and fill the form.
      col = new ArrayList<Instance>();
      col.add(sub);
      createJSON(col, param, name);
	} else {
      // Two or more matches only set the need-filter flag, and nothing is stored.
      createJSON(col, param, name);
	} 
	    
    return definition;
  }
  
  @Override
  protected void createJSON(Collection<Instance> col, Parameters param, String name) throws Exception {
	    if (col.size() == 0) {
	      definition.addMessage("Такого значения в классификаторе не найдено.");
	    } else if (col.size() == 1){
	      Instance sub = col.iterator().next();
          setInstance(sub);
	      Choice ch = new Choice(); 
	      ch.add(name + "Foreign.uniqueNumber", "", Format.c(Util.get(sub, "uniqueNumber")), 0);
	      ch.add(name + ".name", "", Format.c(Util.get(sub, "name")), 0);
	      ch.add(name + ".postalCode", "", Format.c(Util.get(sub, "postalCode")), 0);
	      ch.add(name + ".region", "", Format.c(Util.get(sub, "region")), 0);
	      ch.add(name + ".city", "", Format.c(Util.get(sub, "city")), 0);
	      ch.add(name + ".streetHouse", "", Format.c(Util.get(sub, "streetHouse")), 0);
	      ch.add(name + ".house", "", Format.c(Util.get(sub, "house")), 0);	    	  
	      ch.add(name + ".room", "", Format.c(Util.get(sub, "room")), 0);
	      definition.addChoice(ch);
	    } else {
	      definition.setNeedFilter(true);
	    }
	 }

}
