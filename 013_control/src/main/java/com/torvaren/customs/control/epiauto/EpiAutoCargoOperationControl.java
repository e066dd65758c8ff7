/*
 * Checks one cargo-operation instance and returns the errors gathered through the AbstractControl
 * helpers. The kind code must be 1, 2 or 3. Kinds 2 and 3 require the container indicator, and
 * kind 3 also requires a place. Transport details are forbidden for kind 1, and containers are
 * required when the indicator is true. Transport details are checked by
 * EpiAutoCargoTransportControl. The country must match a classifier entry for the declaration
 * date. Containers are checked in their own section.
 */
package com.torvaren.customs.control.epiauto;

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

public class EpiAutoCargoOperationControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type declType, Instance cargo) {
		// A missing code and a code outside 1, 2 or 3 register the same single error; the code is
		// compared as a String, so a numeric 1 would fail.
		if (IsEmptyProcedures.isEmptyOrNull(cargo, "kindCode")
				|| !("1".equals(Util.get(cargo, "kindCode")) 
						|| "2".equals(Util.get(cargo, "kindCode")) 
							|| "3".equals(Util.get(cargo, "kindCode")))) {
			registerError("Поле \"Грузовая операция\" должно содержать одно из значений 1,2,3.", "kindCode", "");
		}
		
		if ("2".equals(Util.get(cargo, "kindCode")) || "3".equals(Util.get(cargo, "kindCode"))) {
			validateRequiredFields(cargo, "", "", "containerIndicator");
		}
		
		if ("3".equals(Util.get(cargo, "kindCode"))) {
			validateRequiredFields(cargo, "", "", "place");
		}
		
		validateTransportDetails(cargo, nameResolver, declType);

		// The empty check must come first: casting a null indicator to boolean would throw on
		// unboxing.
		if (!IsEmptyProcedures.isEmptyOrNull(cargo, "containerIndicator") && (boolean) Util.get(cargo, "containerIndicator") && IsEmptyProcedures.isEmptySet(cargo, "containers")) {
			registerError("Сведения о новых контейнерах должны быть заполнены.", "containers", "");
		}
		
		// The containers and transport-details sections have closed by this point, so this error
		// and the country error are not attributed to an indexed entry.
		if (Util.get(cargo, "kindCode") != null && ((String) Util.get(cargo, "kindCode")).equals("1") && Util.getCollectionSize(cargo, "transportDetails") > 0) {
			registerError("Сведения о новых транспортных средствах не должны быть заполнены.", "CargoTransportDetails.jump", "");
		}
		
		// The date for the classifier lookup comes from the cargo's main consignment through its
		// declaration.
		Instance wareMainConsignment = (Instance) Util.get(cargo, "wareMainConsignment");
		Instance decl = (Instance) Util.get(wareMainConsignment, "declaration");
		Date validationDate = (Date) Util.get(decl, "declarationDate");
		Instance curr = (Instance) Util.get(cargo, "country");
		ComponentAttribute attr = (ComponentAttribute) cargo.getType().getAttribute("country");
		
		// The country value is copied into a new instance of the attribute's basis type, and the
		// date fields are set on that copy.
		curr = Util.copy(curr, attr.getBasisType().newInstance());
		
		// Both bounds get the declaration date before the example is passed to the OnOff filter.
		Util.set(curr, validationDate, "onDate");
		Util.set(curr, validationDate, "offDate");
		
		PredictableType ct = (PredictableType) curr.getType();
		// Only whether any match exists is checked, so one page of results is enough.
		ct.setPageSize(10);
		
		PageableCollection<Instance> col = (PageableCollection<Instance>) ct.filterByExample("OnOff", curr).getInstances();
		
		if (col.size() == 0) {
			registerError("Поле \"Страна перегрузки товара\": такого значения в классификаторе не найдено.", "country.alpha2", "");
		}
		
		validateContainers(cargo, nameResolver, declType);
		
		return errors();
	}

	/**
	 * Each transport detail is reported under its own section index, taken from sortIndex.
	 */
	private void validateTransportDetails(Instance cargo, Map<String, Object> nameResolver, Type declType) {
		Collection<Instance> transport = (Collection<Instance>) Util.get(cargo, "transportDetails");
		if (transport != null) {
			beginSection("transportDetails", "Новое транспортное средство № ");
			try {
				for (Instance tr : transport) {
					Integer relIndex;
					try {
						relIndex = Integer.valueOf(Format.c(Util.get(tr, "sortIndex")));
					} catch (NumberFormatException e) {
						relIndex = null;
					}
					// A sortIndex that does not parse as an integer becomes index 0, so such
					// entries share one label.
					if (relIndex == null) {
						relIndex = 0;
					}
					setIndexForSection("transportDetails", relIndex);
					validateTransport(tr, nameResolver, declType);
				}
			} finally {
				// The section is closed in finally, so later errors are not attributed to
				// transport entries even if a nested check throws.
				endSection();
			}
		}
	}
	
	/**
	 * Indexing works as for transport details, and each container only needs a container number.
	 */
	private void validateContainers(Instance cargo, Map<String, Object> nameResolver, Type declType) {
		Collection<Instance> containers = (Collection<Instance>) Util.get(cargo, "containers");
		if (containers != null) {
			beginSection("containers", "Контейнер №");
			try {
				for (Instance container : containers) {
					Integer relIndex;
					try {
						relIndex = Integer.valueOf(Format.c(Util.get(container, "sortIndex")));
					} catch (NumberFormatException e) {
						relIndex = null;
					}
					if (relIndex == null) {
						relIndex = 0;
					}
					setIndexForSection("containers", relIndex);
					validateRequiredFields(container, "", "", "containerNumber");
				}
			} finally {
				endSection();
			}
		}
	}

	private void validateTransport(Instance transport, Map<String, Object> nameResolver, Type declType) {
		// A fresh control checks each transport entry, and its errors are appended to this
		// control's list.
		errors().addAll(new EpiAutoCargoTransportControl().validate(nameResolver(), nameResolver, declType, transport));
	}
	
}
