/*
 * Validates one goods item of a declaration and returns the errors and warnings it registers
 * through the inherited register methods. The declaration date is reached through the item's
 * consignment, and it fixes which classifier entries count as valid in every lookup. Field rules
 * run first. Nested preceding and additional documents are then checked inside numbered sections
 * by separate controls, whose errors are merged into the same list. Unit-of-measure rules follow,
 * and the method ends with direct classifier existence queries for the commodity, package and
 * additional unit codes.
 */
package com.torvaren.customs.control.epiauto;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.epirailway.EpiAdditionalDocumentsControl;
import com.torvaren.customs.control.epirailway.EpiPrecedingDocumentControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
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

public class EpiAutoWareControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> map, Type type, Instance ware) {
		String descriptionGroup= "";
		
		// The chain goes from ware to wareConsignment to declaration; the resulting validationDate
		// is reused by the nomenclature check, the unit check and all three classifier queries
		// below.
		Instance wareConsigment=(Instance)Util.get(ware, "wareConsignment");
		Instance decl=(Instance)Util.get(wareConsigment, "declaration");
		Date validationDate=(Date)Util.get(decl, "declarationDate");
		
		validateNomenclature(map, type, validationDate, ware, descriptionGroup, "nomenclature.code", "nomenclature");
		
		validateRequiredFields(ware, descriptionGroup, "", "description",
				"grossWeight",
				"placeQuantity", "invoiceCost",
				"currencyCode.alpha3");
		validateLinkedFields(ware, descriptionGroup, "", "packageInfoCode",	"pakageCode.code");
		// An empty packageInfoCode is skipped here and left to the linked-field check above; a
		// present value such as "5" fails, while "2" passes.
		if ((!IsEmptyProcedures.isEmptyOrNull(ware, "packageInfoCode")) && 
				(!EqualsProcedures.isExistsAtLeastOneValue(ware, "packageInfoCode"	, new String[]{"0","1","2","3","4"})))
			registerError("Поле \"Код вида информации о грузовом месте(упаковке)\" должно содержать одно из значений 0,1,2,3,4", "packageInfoCode", "");
		// Code 2 is the only allowed value that does not make countPackages mandatory; for
		// example, "3" requires it.
		if (EqualsProcedures.isExistsAtLeastOneValue(ware, "packageInfoCode", new String[]{"0","1","3","4"})){
			validateRequiredFields(ware, descriptionGroup,"",
					"countPackages");
		}
		// Unlike packageInfoCode, an empty packaging is itself an error, so the field is
		// effectively mandatory and must be 0, 1 or 2.
		if ((IsEmptyProcedures.isEmptyOrNull(ware, "packaging")) ||  
				!(("0".equals(Util.get(ware, "packaging")) || ("1".equals(Util.get(ware, "packaging")) || ("2".equals(Util.get(ware, "packaging"))))))
		   )
			registerError("Поле \"Код вида информации об упаковке\" должно содержать одно из значений 0,1,2.", "packaging", "");

		validateLinkedFields(ware, descriptionGroup, "","unitAdd.short","unitAdd.code", "unitAmount");
		validateLinkedFields(ware, descriptionGroup, "","unit.short", "unit.code", "quantity");
		validateLinkedFields(ware, descriptionGroup, "","unitExcise.short", "unitExcise.code", "exciseQuantity");
		validateLinkedFields(ware, descriptionGroup, "","unitDue.short", "unitDue.code", "dueQuantity");
		validatePrecedingDoc(ware,map,type);
		validateAdditionalDoc(ware,map,type);
		validateAdditionalMeasureUnit(map,type,ware, validationDate);
		// Only a code of exactly eight characters warns: "84713000" triggers it, a ten-digit code
		// does not.
		if((Util.get(ware, "nomenclature.code")!=null) &&  (((String)Util.get(ware, "nomenclature.code")).length()==8))
		{
			registerWarning("Обратите внимание! Не рекомендуется вносить код ТН ВЭД на уровне 8-и знаков, т.к. в данном случае ПО таможенных органов будет ориентироваться на 6 знаков. Возможно несовпадение сумм обеспечения.", "nomenclature.code", "");			
		}
		
		//определение был ли найден Nomenclature.код Тн Вэд
		Instance _nomenclature=(Instance)Util.get(ware, "nomenclature");
		@SuppressWarnings("rawtypes")
		ComponentAttribute _nomenclatureAttr = (ComponentAttribute)ware.getType()
				.getAttribute("nomenclature");
		// The ware's reference is copied onto a fresh instance of the attribute's basis type, so
		// the date bounds can be set without touching the ware's own nomenclature object.
		_nomenclature = Util.copy(_nomenclature, _nomenclatureAttr.getBasisType().newInstance());
		// Setting onDate and offDate to the same declaration date pins the OnOff example query to
		// that single date.
		Util.set(_nomenclature, validationDate, "onDate");
		Util.set(_nomenclature, validationDate, "offDate");
		PredictableType _nomenclatureCt = (PredictableType)_nomenclature.getType();
		// Only whether the result is empty is tested, so a small page is enough; one match clears
		// the error.
		_nomenclatureCt.setPageSize(10);
		@SuppressWarnings("rawtypes")
    PageableCollection _nomenclatureCol =(PageableCollection)_nomenclatureCt.filterByExample("OnOff", _nomenclature).getInstances();
		if(_nomenclatureCol.size()==0){
			registerError("Поле \"Код товара по ТН ВЭД ЕАЭС\": такого значения в классификаторе не найдено.", "nomenclature.code", "");
		}
		
		//определение был ли найден код вида упаковки груз.мест pakageCode.code
		Instance _pakageCode=(Instance)Util.get(ware, "pakageCode");
		@SuppressWarnings("rawtypes")
		ComponentAttribute _pakageCodeAttr = (ComponentAttribute)ware.getType()
				.getAttribute("pakageCode");
		// Same copy, set dates and query pattern as the nomenclature lookup, here for the package
		// kind code.
		_pakageCode = Util.copy(_pakageCode, _pakageCodeAttr.getBasisType().newInstance());
		Util.set(_pakageCode, validationDate, "onDate");
		Util.set(_pakageCode, validationDate, "offDate");
		PredictableType _pakageCodeCt = (PredictableType)_pakageCode.getType();
		_pakageCodeCt.setPageSize(10);
		@SuppressWarnings("rawtypes")
    PageableCollection _pakageCodeCol =(PageableCollection)_pakageCodeCt.filterByExample("OnOff", _pakageCode).getInstances();
		if(_pakageCodeCol.size()==0){
			registerError("Поле \"Код вида упаковки / груза\": такого значения в классификаторе не найдено.", "pakageCode.code", "");
		}
				
		//определение был ли найден код  доп ед изм
		Instance _unitAdd=(Instance)Util.get(ware, "unitAdd");
		@SuppressWarnings("rawtypes")
		ComponentAttribute _unitAddAttr = (ComponentAttribute)ware.getType()
				.getAttribute("unitAdd");
		// Same pattern again, for the additional unit code.
		_unitAdd = Util.copy(_unitAdd, _unitAddAttr.getBasisType().newInstance());
		Util.set(_unitAdd, validationDate, "onDate");
		Util.set(_unitAdd, validationDate, "offDate");
		PredictableType _unitAddCt = (PredictableType)_unitAdd.getType();
		_unitAddCt.setPageSize(10);
		@SuppressWarnings("rawtypes")
    PageableCollection _unitAddCol =(PageableCollection)_unitAddCt.filterByExample("OnOff", _unitAdd).getInstances();
		if(_unitAddCol.size()==0){
			registerError("Поле \"Код дополнительной единицы измерения\": такого значения в классификаторе не найдено.", "unitAdd.code", "");
		}
		// errors() holds everything registered above plus what the nested document controls
		// appended.
		return errors();
		
	}
	
	
	
	
	
	/**
	 * The classifier check runs only when the required-field check passes, so an empty code yields
	 * one "required" error rather than two.
	 */
	private void validateNomenclature(Map<String, Object> map, Type type, Date validationDate, Instance ware, String rule, String requareFiled, String classifierName) {
		if (!this.validateRequiredField(ware, 
				 getDescription(ware, classifierName)
				, rule
				, requareFiled))
			return;
		validateClassifierCodeField(map, type ,validationDate, ware,getDescription(ware, classifierName),rule, classifierName);
	}
	
	
	private String  getDescription(Instance in, String mappingFiled)
	{
		return Util.getSimpleDescription(in, mappingFiled);
	}
	
	
	
	
	
	//Секция для валидации предшествующих документов
	private void validatePrecedingDoc(Instance ware,Map<String, Object> map, Type type) {
		@SuppressWarnings("unchecked")
		Collection<Instance> document = (Collection<Instance>) Util.get(ware, "precedingDocuments");
		if (document != null) {
			// Begin, index and end frame each nested error with its document's number; endSection
			// sits in finally so the section is closed even when a nested control throws.
			beginSection("precedingDocuments", "Предшествующий документ \u2116 ");
			try {
				for (Instance doc : document) {
					// The document's sort index becomes the number shown for the section;
					// Integer.valueOf throws NumberFormatException on non-numeric text.
					Integer relIndex = Integer.valueOf(Format.c(Util.get(doc, "sortIndex")));
					if (relIndex == null) {
						relIndex = 0;
					}
					setIndexForSection(
							"precedingDocuments",
							relIndex);
					validatePrecDoc(doc, map, type);
				}
			} finally {
				endSection();
			}
		}
	}
	
	
	//Секция для валидации доп документов
	private void validateAdditionalDoc(Instance decl, Map<String, Object> map, Type type) {
		// The parameter named decl receives the ware passed in from validate.
		@SuppressWarnings("unchecked")
		Collection<Instance> document = (Collection<Instance>) Util.get(decl, "additionalDocuments");
		if (document != null) {
			beginSection("additionalDocuments", "Дополнительная информация/Представляемые документы \u2116 ");
			try {
				for (Instance doc : document) {
					Integer relIndex = Integer.valueOf(Format.c(Util.get(doc, "sortIndex")));
					if (relIndex == null) {
						relIndex = 0;
					}
					setIndexForSection(
							"additionalDocuments",
							relIndex);
					validateAdditDoc(doc, map, type);
				}
			} finally {
				endSection();
			}
		}
	}
	
	/**
	 * Protected, unlike the other helpers, so a subclass can replace these unit rules;
	 * applyRateDate is the declaration date supplied by validate.
	 */
	protected void validateAdditionalMeasureUnit(Map<String, Object> map, Type type, Instance ware, Date applyRateDate) {
		// The nomenclature is looked up by code and date; when none is found, the unit comparison
		// is skipped.
		Instance nomenclature = ClassifierProcedures.getValidNomenclatureByCode(map, type,(String) Util.get(ware,"nomenclature.code"), applyRateDate);
		if(nomenclature != null){
			String unitCodeNom = (String)Util.get(nomenclature, "unitCode");
			// Fires only when both codes are present and differ; for example, classifier unit
			// "796" and ware unitAdd.code "166" give a message ending "(код 796)".
			if (unitCodeNom != null && !IsEmptyProcedures.isEmptyOrNull(ware,"unitAdd.code") && !unitCodeNom.equals(Util.get(ware,"unitAdd.code")))
				registerError(new StringBuilder( "Поле \"Код единицы измерения\" должно соответствовать ТНВЭД (код ")
					.append(unitCodeNom)
					.append(")")
					.toString(), "unitAdd.code", "");
		}
		
		validateLinkedFields(ware, "", "","unit.short", "unit.code", "quantity");
		validateMeasureUnitFields(map, type, applyRateDate,ware,"","",
				"unit");
		
	
		
		
		if(!IsEmptyProcedures.isEmptyOrNull(ware,"quantity") ){
			
			// 715 и 796 - коды пары и штуки, для них количество должно быть целым
			final String [] units = {"715" , "796"};
 		
			// For pair and piece units, the quantity goes through lessThenOrNotNumber with a
			// threshold of 1 instead of the plain positivity test.
			if(EqualsProcedures.isExistsAtLeastOneValue(ware,"unit.code",units)){
				if(IsEmptyProcedures.lessThenOrNotNumber(ware,"quantity",1))
					registerError("Количество товара в доп. ед. измерения должно содержать целое положительное значение для единицы измерения пары или штуки.", "quantity", "");
				
			}else{
				// Other units need only a positive amount: 0.0 or -2 fails, 0.001 passes.
				Double amount=(Double)Util.get(ware, "quantity");
				if(amount <= 0.0){
					registerError("Количество товара в доп. ед. измерения должно содержать положительное значение.", "quantity", "");
				}
			}
		}
		
		
		
	}
	
	
	
	private void validatePrecDoc(Instance ware,Map<String, Object> map, Type type){
		// A new preceding-document control is built for each document and shares this control's
		// name resolver; its errors are appended to this control's list.
		errors().addAll(new EpiPrecedingDocumentControl().validate(nameResolver(),map, type, ware));
	}
	
	
	private void validateAdditDoc(Instance ware,Map<String, Object> map, Type type){
		// Same as above, for additional documents.
		errors().addAll(new EpiAdditionalDocumentsControl().validate(nameResolver(),map, type, ware));
	}
	

	
}
