/*
 * Validates a reload record. The kind code decides which further fields are required: a container
 * indicator for kinds 2 and 3, and country, place and customs office for kind 3. Kind 1 must carry
 * no new transport details. The reload country is also looked up in its classifier as of the
 * declaration date, which is reached through the ware consignment. Each new transport record is
 * then checked inside a numbered error section, and all errors collect in the inherited register
 * and are returned together at the end.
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
	public List<ControlError> validate(Map<String, Object> cache, Type type, Instance reload) {
		validateRequiredFields(reload, "", "", "kindCode");
		if ((Util.get(reload, "kindCode") != null) && (Util.get(reload, "kindCode").equals("2") || Util.get(reload, "kindCode").equals("3")))
			validateRequiredFields(reload, "", "", "containerIndicator");
		
		if ((Util.get(reload, "kindCode") != null) && Util.get(reload, "kindCode").equals("3"))
			validateRequiredFields(reload, "", "", "country.alpha2", "place", "customOffice.code");
		
		// An error is raised only when the indicator is true and the containers set is empty; a
		// null indicator skips the check entirely.
		if ((Util.get(reload, "containerIndicator") != null) && ((Boolean)Util.get(reload, "containerIndicator")
				&& IsEmptyProcedures.isEmptySet(reload, "containers")))
			registerError("Отсутствует информация о контейнерах.", "CargoContainers.jump", "");
		
		validateRequiredFields(reload, "", "", "transportCountry.alpha2", "transportKind.code");
		
		// The error fires for kind 1 when the transportDetails collection holds at least one
		// entry.
		if (Util.get(reload, "kindCode") != null && ((String)Util.get(reload, "kindCode")).equals("1") 
				&& Util.getCollectionSize(reload, "transportDetails") > 0) {
			registerError("Сведения о новых транспортных средствах не должны быть заполнены.", 
							"CargoTransportDetails.jump", "");
		}

		// Проверка classifier country Страна перегрузки товара
		Instance wareConsignment = (Instance) Util.get(reload, "wareConsignment");
		Instance decl = (Instance) Util.get(wareConsignment, "declaration");
		Date declDate = (Date) Util.get(decl, "declarationDate");
		
		Instance countryForClassifier = (Instance) Util.get(reload, "country");
		ComponentAttribute countryAtr = (ComponentAttribute) reload.getType().getAttribute("country");
		// The selected country is copied into a fresh instance of the attribute's basis type, so
		// the search example can take dates without altering the reload's own country.
		Instance trSearch = Util.copy(countryForClassifier, countryAtr.getBasisType().newInstance());
		// Both the on and off dates get the declaration date, so the example passed to the OnOff
		// filter carries that single day.
		Util.set(trSearch, declDate, "onDate");
		Util.set(trSearch, declDate, "offDate");
		PredictableType predicatbleType = (PredictableType) trSearch.getType();
		predicatbleType.setPageSize(10);
		PageableCollection<Instance> findTr = (PageableCollection<Instance>) predicatbleType.filterByExample("OnOff", trSearch).getInstances();
		// An empty result means no classifier entry matched the example, and the error is reported
		// against country.alpha2.
		if (findTr.size() == 0)
			registerError("Поле \"Страна перегрузки товара\": такого значения в классификаторе не найдено.", "country.alpha2", "");
		
		// Переход на контрол для ТС
		validateReloadTransport(reload, cache, type);

		return errors();
	}

	private void validateReloadTransport(Instance reload, Map<String, Object> cache, Type type) {
		Collection<Instance> transports = (Collection<Instance>) Util.get(reload, "transportDetails");
		// When there are no transport details, no section is opened.
		if (transports == null) return;
		beginSection("transportDetails", "Новое транспортное средство № "); 
		// The section opened above is closed in finally, so an exception inside the loop still
		// ends it.
		try {
			for (Instance transport : transports) {
				Integer recordNumber = Integer.valueOf(Format.c((Object) Util.get(
						transport, "sortIndex")));
				if (recordNumber == null)
					recordNumber = 0;
				// Each record's sortIndex becomes the section index, so that record's errors are
				// labelled with its own number.
				setIndexForSection("transportDetails", recordNumber);
				
				validateReloadTransportDetails(transport, cache, type);
			}
		} finally {
			endSection();						
		}
	}

	private void validateReloadTransportDetails(Instance transport, Map<String, Object> cache, Type type) {
		errors().addAll(new EpiTransitTransportControl().validate(nameResolver(), cache, type, transport));
	}
	
}
