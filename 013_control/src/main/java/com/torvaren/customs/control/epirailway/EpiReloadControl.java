/*
 * Checks a railway reload record and its new-vehicle entries, collecting errors through the
 * registration methods inherited from AbstractControl. validate applies required-field and
 * consistency rules driven by kindCode, then checks the reload country against the classifier as
 * of the declaration date, then runs per-vehicle checks whose errors join the same list returned
 * by errors().
 */
package com.torvaren.customs.control.epirailway;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class EpiReloadControl extends AbstractControl {
	
	@Override
	public List<ControlError> validate(Map<String, Object> context, Type rootType, Instance reload) {
	
		validateRequiredFields(reload,  "", "", "kindCode");	
		// kindCode 2 or 3 requires containerIndicator, and code 3 also requires country, place and
		// customs office below.
		if((Util.get(reload, "kindCode") != null) && ((Util.get(reload, "kindCode").equals("2") || Util.get(reload, "kindCode").equals("3")))) { 
			validateRequiredFields(reload, "", "", "containerIndicator");
		}
		if((Util.get(reload, "kindCode") != null) && Util.get(reload, "kindCode").equals("3")) { 
			validateRequiredFields(reload, "", "", "country.alpha2", "place", "customOffice.code");
		}
		// The cast assumes containerIndicator holds a Boolean; true with an empty containers set
		// registers an error.
		if(Util.get(reload, "containerIndicator") != null && (Boolean)Util.get(reload, "containerIndicator") && IsEmptyProcedures.isEmptySet(reload, "containers")) {	
			registerError("Отсутствует информация о контейнерах.", "CargoContainers.jump", "");			
		}
		
		validateRequiredFields(reload,  "", "", "transportCountry.alpha2", "transportKind.code");	
		// Kind 1 forbids any new transport details.
		if(Util.get(reload, "kindCode") != null && ((String)Util.get(reload, "kindCode")).equals("1") && Util.getCollectionSize(reload, "transportDetails") > 0) { 
			registerError("Сведения о новых транспортных средствах не должны быть заполнены.", "CargoTransportDetails.jump", "");			
		}
		
		// the reload country must be valid in the classifier on the declaration date
		Instance wareConsignment = (Instance)Util.get(reload, "wareConsignment");
		// The date comes through the consignment's declaration.
		Instance decl = (Instance)Util.get(wareConsignment, "declaration");
		Date validationDate = (Date)Util.get(decl, "declarationDate");
		Instance curr = (Instance)Util.get(reload, "country");
		
		ComponentAttribute attr = (ComponentAttribute) reload.getType().getAttribute("country");
		// The country is copied into a new instance of the attribute's basis type, which serves as
		// the lookup example.
		curr = Util.copy(curr, attr.getBasisType().newInstance());

		// Both bounds get the declaration date, so the OnOff example carries a single date.
		Util.set(curr, validationDate, "onDate");
		Util.set(curr, validationDate, "offDate");
		
		PredictableType ct = (PredictableType)curr.getType();
		ct.setPageSize(10);	
		// Only emptiness of the result is checked, so a page of 10 is enough.
		PageableCollection<Instance> col = (PageableCollection<Instance>)ct.filterByExample("OnOff", curr).getInstances();
		if(col.size() == 0) {
			registerError("Поле \"Страна перегрузки товара\": такого значения в классификаторе не найдено.", "country.alpha2", "");
		}	
		
		validateReloadTransport(reload, context, rootType);
		
		return errors();
	}
	
	// //////////////////////////////////////////////////////////////////////
	//                           Новые трансп. ср-ва
	// //////////////////////////////////////////////////////////////////////
	private void validateReloadTransport(Instance decl, Map<String, Object> context, Type rootType) {		
		Collection<Instance> reload = (Collection<Instance>)Util.get(decl, "transportDetails");
		// With no transport details, no section is opened.
		if(reload != null){
			beginSection("transportDetails", "Новое транспортное средство № ");
			try {			
				for (Instance rel : reload) {
					Integer relIndex;
					try {
						// A sortIndex that cannot be parsed, or yields null, falls back to index 0
						// below.
						relIndex = Integer.valueOf(Format.c(Util.get(rel, "sortIndex")));
					} catch (NumberFormatException e) {
						relIndex = null;
					}
					if(relIndex == null) {
						relIndex = 0;
					}
					setIndexForSection("transportDetails", relIndex);			
					validateReloadTransportDetails(rel, context, rootType);		
				}
			} finally {
				// Closing in finally keeps the section balanced even if a nested check throws.
				endSection();
			}
		}
	}
	
	private void validateReloadTransportDetails(Instance transport, Map<String, Object> context, Type rootType) { 
		// A new transit transport control checks each vehicle with this control's nameResolver(),
		// and its errors are appended here.
		errors().addAll(new EpiTransitTransportControl().validate(nameResolver(), context, rootType, transport));		
	}
}
