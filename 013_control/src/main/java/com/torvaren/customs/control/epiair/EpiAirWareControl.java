/*
 * Validates one ware of an air consignment and its attached documents. The declaration date,
 * reached through the ware's consignment and declaration, dates the commodity-code and
 * package-kind classifier lookups, while packaging and packageInfoCode are checked against literal
 * code lists. Each additional document is validated inside an "additionalDocuments" section by
 * EpiAdditionalDocumentsControl. A warning follows when TDNoTariffProcedures.isPhyto flags the
 * ware and no document has mode 01206. All errors accumulate in the list that validate returns.
 */
package com.torvaren.customs.control.epiair;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.epirailway.EpiAdditionalDocumentsControl;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.TDNoTariffProcedures;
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

public class EpiAirWareControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> context, Type datatype, Instance ware) {
		
		// validationDate feeds validateNomenclature and both classifier lookups below.
		Instance wareConsigment = (Instance) Util.get(ware, "wareConsignment"); 
		Instance decl = (Instance) Util.get(wareConsigment, "declaration");
		Date validationDate = (Date) Util.get(decl, "declarationDate");
	
		String nomenclatureCode = (String) Util.get(ware, "nomenclature.code");
		if (!validateMissingCode(nomenclatureCode)) {
			registerError("Указанный код отсутствует в ТН ВЭД.", "nomenclature.code", "" );
		}
	
	    validateNomenclature(context, datatype, validationDate, ware, "", "nomenclature.code", "nomenclature");		
		
		validateRequiredFields(ware, "", "",  
				"description",
				"placeQuantity",
				"placeQuantity");

		validateLinkedFields(ware, "", "",  
				"unitAdd.short",
				"unitAdd.code",
				"unitAmount");
		
		// The Double cast runs only after validateRequiredField returns true. A weight of exactly
		// 0 still passes the required check but gets a "please note" message through
		// registerError.
		if(validateRequiredField(ware, "", "",  
				"grossWeight") 
				&& (Double)Util.get(ware, "grossWeight") == 0) {
			registerError("Обратите внимание: Поле \"Вес брутто (кг)\" = 0", "grossWeight", "");
		}
		
		
		// Packaging is compared as a string: null, empty, or any value other than "0", "1" or "2"
		// (for example "3") fails.
		if (IsEmptyProcedures.isEmptyOrNull(ware, "packaging") ||
				(!"0".equals(Util.get(ware, "packaging")) && 
						!"1".equals(Util.get(ware, "packaging")) && 
						!"2".equals(Util.get(ware, "packaging")))	) {
			registerError("Поле \"Код вида информации об упаковке\" должно содержать одно из значений 0,1,2.", "packaging", "");
		}
			
		// Unlike packaging, packageInfoCode may be empty; only a non-empty value outside 0–4
		// fails.
		if (!IsEmptyProcedures.isEmptyOrNull(ware, "packageInfoCode") && 
				!EqualsProcedures.isExistsAtLeastOneValue(ware, "packageInfoCode", new String [] {"0","1","2","3","4"})) {
			registerError("Поле \"Код вида информации о грузовом месте(упаковке)\" должно содержать одно из значений 0,1,2,3,4", "packageInfoCode", "");
		}

		// ("Код вида упаковки / груза", PakageCode)
		Instance pakageCode = (Instance)Util.get(ware, "pakageCode");
		// The lookup example is built from a new instance of the attribute's basis type, and
		// onDate and offDate both carry the declaration date into the "OnOff" example filter.
		ComponentAttribute pakageCodeAttr = (ComponentAttribute)ware.getType().getAttribute("pakageCode");		
		pakageCode = Util.copy(pakageCode, pakageCodeAttr.getBasisType().newInstance());
		Util.set(pakageCode, validationDate, "onDate");
		Util.set(pakageCode, validationDate, "offDate");
		//Полчаем тип строк
		@SuppressWarnings("unchecked")PredictableType pakageCodeCt = (PredictableType)pakageCode.getType();		
		pakageCodeCt.setPageSize(10);
		@SuppressWarnings("unchecked")PageableCollection<Instance> pakageCodeCol = 
				(PageableCollection<Instance>)pakageCodeCt.filterByExample("OnOff", pakageCode).getInstances();
		// Only whether the filtered result is empty matters; any match passes.
		if (pakageCodeCol.size() == 0) {
			registerError("Поле \"Код вида упаковки / груза\": такого значения в классификаторе не найдено.", "pakageCode.code", "");
		}

		// ("Код товара по ТН ВЭД ЕАЭС", Nomenclature)
		Instance nomenclature = (Instance)Util.get(ware, "nomenclature");
		// This is the same dated example lookup as for pakageCode, run against the nomenclature
		// classifier.
		ComponentAttribute nomenclatureAttr = (ComponentAttribute)ware.getType().getAttribute("nomenclature");		
		nomenclature = Util.copy(nomenclature, nomenclatureAttr.getBasisType().newInstance());
		Util.set(nomenclature, validationDate, "onDate");
		Util.set(nomenclature, validationDate, "offDate");
		//Полчаем тип строк
		@SuppressWarnings("unchecked")PredictableType nomenclatureCt = (PredictableType)nomenclature.getType();		
		nomenclatureCt.setPageSize(10);
		@SuppressWarnings("unchecked")PageableCollection<Instance> nomenclatureCol = 
				(PageableCollection<Instance>)nomenclatureCt.filterByExample("OnOff", nomenclature).getInstances();
		if (nomenclatureCol.size() == 0) {
			registerError("Поле \"Код товара по ТН ВЭД ЕАЭС\": такого значения в классификаторе не найдено.", "nomenclature.code", "");
		}
		
		// countPackages is required for packageInfoCode 0, 1, 3 or 4; a code of "2" skips it.
		if (EqualsProcedures.isExistsAtLeastOneValue(ware, "packageInfoCode", new String [] {"0","1","3","4"}) ) {
			validateRequiredFields(ware, "", "", "countPackages");			
		}
			
		validateAdditionalDoc(ware, context, datatype);
				
		return errors();
	
	}	
	
	private void validateNomenclature(Map<String, Object> context, Type datatype, Date validationDate, Instance inst, String rule, String requareFiled, String referencedClassifierAttribute) {
		// The classifier check runs only when the code field is present, so a missing code yields
		// one required-field error, not two.
		if (validateRequiredField(inst, getDescription(inst, referencedClassifierAttribute), rule,  requareFiled )) {
			validateClassifierCodeField(context, datatype,  validationDate, inst,
					getDescription(inst, referencedClassifierAttribute), 
					 rule,  referencedClassifierAttribute);
		}
	}
	
	private String getDescription(Instance in, String mappingFiled) {
		return Util.getSimpleDescription(in, mappingFiled);
	}

	private void validateAdditionalDoc(Instance ware, Map<String, Object> context, Type datatype) {	
		@SuppressWarnings("unchecked") Collection<Instance> document = (Collection<Instance>)Util.get(ware, "additionalDocuments");
		boolean doc01206Exists = false;
		String docModeCode = "";
		if (document != null) {				
			beginSection("additionalDocuments", "Дополнительная информация/Представляемые документы № ");
			try {
				for (Instance doc : document) {		
					// When the converted sortIndex is null, the document is filed at index 0.
					Integer relIndex = (Integer) Format.b(Integer.class, Format.c(Util.get(doc, "sortIndex")));
					if (relIndex==null) { 
						relIndex = 0;
					}
					setIndexForSection("additionalDocuments", relIndex);										
					// The mode code must be present (rule ТД.44.1) and found in its classifier
					// without a date (ТД.44.2) before it is compared with 01206.
					if (validateRequiredField(doc, "", "ТД.44.1", "PrDocumentModeCode.code" )) {
						if (validateClassifierCodeField(context, datatype, null, doc, "", "ТД.44.2", "PrDocumentModeCode")) {
							docModeCode = (String)Util.get(doc, "PrDocumentModeCode.code");
							if ("01206".equals(docModeCode)) {
								doc01206Exists = true;
							}						
						}
					}
					// Each document is also validated by EpiAdditionalDocumentsControl, whether or
					// not its mode code passed.
					validateAdditDoc(doc, context, datatype);
				}
			} finally {
				// Ending the section in finally holds even when a document's validation throws.
				endSection();
			}
			// The 01206 warning uses the context date under "_global_date_", not the declaration
			// date. It is checked only when the additionalDocuments collection is non-null.
			if (!doc01206Exists && TDNoTariffProcedures.isPhyto(ware, (Date)context.get("_global_date_"))) {
				registerWarning("Графа 44 - Не указан документ под кодом 01206 (Свидетельство о государственной регистрации).", 
						"additionalDocuments", "ТД.44.21");
			}
		}
	}

	private void validateAdditDoc(Instance ware, Map<String, Object> context, Type datatype) {
		errors().addAll(new EpiAdditionalDocumentsControl().validate(nameResolver(), context, datatype, ware));
	}	
}
