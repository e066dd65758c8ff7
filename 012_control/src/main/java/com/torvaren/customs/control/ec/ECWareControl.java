package com.torvaren.customs.control.ec;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.type.PredictableType;

/**
 * Checks one ware of an individual waybill: net weight against the euro threshold, additional
 * unit, required costs, commodity code, descriptions and presented documents.
 */
public class ECWareControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type type, Instance ware) {
		//Проверка веса нетто в зависимости от стоимости в евро (порог 200 EUR)
		boolean isDt = Util.instanceOf(ware, "ECDTWare");
		Instance decl = Util.get(ware, "declaration");
		Instance individualWaybill = Util.get(ware, "individualWaybill");
		Double currencyExchangeEUR = Util.get(decl, "currencyExchangeEUR.currency");
		Double customCost = Util.get(individualWaybill, "customCost");
		// The net weight rule applies only to ECDTWare wares, and only when the rate and the cost
		// are present and the rate is not zero. Otherwise net weight is not checked either way.
		if (isDt && currencyExchangeEUR != null && customCost != null && currencyExchangeEUR != 0) {
			// Building from the string form keeps the decimal digits as printed, e.g. 0.1 stays
			// 0.1 rather than its long binary expansion.
			BigDecimal customCostEUR = new BigDecimal(customCost+"");
			// Cost divided by the euro rate, rounded half up to the declaration's currency scale.
			// For example, 500 / 2.5 gives 200.
			customCostEUR = customCostEUR.divide(new BigDecimal(currencyExchangeEUR+""), CurrencyUtil.getDefaultCurrencyScale(decl), BigDecimal.ROUND_HALF_UP);
			// The threshold is inclusive: exactly 200 EUR still forbids net weight. compareTo
			// ignores scale, so 200.00 equals 200.
			boolean less200EUR = customCostEUR.compareTo(new BigDecimal(200)) <= 0;
			if (less200EUR) {
				if (!IsEmptyProcedures.isEmptyOrNull(ware,"netWeight")){
					registerError("Вес нетто не должен быть заполнен", "netWeight", "", "");
				}
			} else {
				validateRequiredField(ware, "", "","netWeight");
			}
		}

		Date validationDate = Util.get(decl, "declarationDate");
		//Блок валидации дополнительной единицы измерения
		validateLinkedFields(ware, "", "", "unitAdd.short", "unitAdd.code", "unitAmount");
		validateUnitAdd(ware);
		validateRequiredFields(ware, "", "", "grossWeight", "customCost", "invoiceCost", "currencyCode.alpha3");
		//Код товара по ТН ВЭД ТС
		validateNomenclature(nameResolver, type, validationDate, ware, "", "nomenclature.code", "nomenclature");
		//Блок "Сведения о наименовании товара"
		validateWareDescription(ware, nameResolver, type);
		//Дополнительная информация/Представленные документы
		validatePresentedDoc(ware, nameResolver, type);		
		return errors();
	}
	
	/**
	 * Выполняет проверку поля "Дополнительная единица измерения".
	 * @param fromWare исходные данные для проверки.
	 */
	private void validateUnitAdd(Instance fromWare){
		// The classifier is searched by example on a copy made as a new instance of the
		// attribute's basis type. The dates set below go on that copy.
		Instance unitAdd = Util.get(fromWare, "unitAdd");
		ComponentAttribute unitAddAttr = (ComponentAttribute)fromWare.getType().getAttribute("unitAdd");
		unitAdd = Util.copy(unitAdd, unitAddAttr.getBasisType().newInstance());
		// Both dates are today, not the declaration date, so only entries valid today match.
		Util.set(unitAdd, Util.getCurrentDate(), "onDate");
		Util.set(unitAdd, Util.getCurrentDate(), "offDate");
		
		Collection<Instance> col = ((PredictableType)unitAdd.getType()).filterByExample("OnOff", unitAdd).getInstances();
		// No match in the classifier means the unit value is rejected.
		if (col.size() == 0) {
			registerError("Поле \"Дополнительная единица измерения\": такого значения в классификаторе не найдено", "", "");
		}
	}
		
	/**
	 * Выполняет проверку номенклатуры (классификатора по ТН ВЭД ТС).
	 * @param date дата проверки, используемая для выборки по классификатору.
	 * @param currentInstance текущий экземпляр объекта, в котором хранится ссылка на номенклатуру.
	 * @param rule условие, при котором должна выполняться проверка.
	 * @param requareFiled обязательное поле номенклатуры.
	 * @param classifierName выражение, определяющее начальную ссылку на номенклатуру.
	 */
	private void validateNomenclature(Map<String, Object> nameResolver, Type type, 
			Date date, Instance currentInstance, String rule, String requareFiled, String classifierName) {
		// The classifier code is checked only after the required field passes.
		if (validateRequiredField(currentInstance, getDescription(currentInstance, classifierName), rule, requareFiled)){
			validateClassifierCodeField(nameResolver, type, date, currentInstance, getDescription(currentInstance, classifierName), rule, classifierName);
		}
	}
	
	/**
	 * Возвращает строковое описание экземпляра элемента классификатора для 
	 * использования в описании ошибки проверки.
	 * @param in экземпляр классификатора.
	 * @param mappingFiled выражение, определяющее экземпляр классификатора.
	 * @return строковое описание экземпляра.
	 */
	private String getDescription(Instance in, String mappingFiled){
		return Util.getSimpleDescription(in, mappingFiled);
	}
	
	/**
	 * Выполняет проверку раздела "Сведения о наименовании товара".
	 * @param ware товар, в котором выполняется проверка.
	 * @param nameResolver описание выражений.
	 * @param type тип проверяемого документа.
	 */
	private void validateWareDescription(Instance ware, Map<String, Object> nameResolver, Type type){
		// An empty description list gives a single error and skips per-item checks.
		if (Util.getCollectionSize(ware, "ECWareDescription") == 0) {
			registerError("Сведения о наименовании товара должны быть заполнены", "ECWareDescription.jump", "");
		} else {
			Collection<Instance> description = Util.getCollection(ware, "ECWareDescription");
			if (description != null) {
				beginSection("ECWareDescription", "Описание товара № ");
				try {
					for (Instance descr : description) {
						Integer sortIndex = (Integer) Format.b(Integer.class, Format.c(Util.get(descr, "sortIndex")));
						// A description without a sort index is reported under index 0.
						if (sortIndex == null) {
							sortIndex = 0;
						}
						setIndexForSection("ECWareDescription", sortIndex);
						validateDescription(descr, nameResolver, type);
					}
				} finally {
					// Closed in finally so an exception in a nested check does not leave the
					// section open.
					endSection();
				}
			}
		}		
	}
	
	/**
	 * Выполняет проверку сведений о наименовании товара.
	 * @param descr описание товара, в котором выполняется проверка.
	 * @param nameResolver описание выражений.
	 * @param type тип проверяемого документа.
	 */
	private void validateDescription(Instance descr, Map<String, Object> nameResolver, Type type) {
		errors().addAll(new ECWareDescriptionControl().validate(nameResolver(), nameResolver, type, descr));
	}
	
	/**
	 * Выполняет проверку раздела "Дополнительная информация/Представленные документы".
	 * @param ware товар, в котором выполняется проверка.
	 * @param nameResolver описание выражений.
	 * @param type тип проверяемого документа.
	 */
	private void validatePresentedDoc(Instance ware, Map<String, Object> nameResolver, Type type){
		Collection<Instance> document = Util.get(ware, "ECPresentedDocument");
		// Presented documents are optional: a missing collection adds no error, unlike wares and
		// descriptions.
		if (document != null) {
			beginSection("ECPresentedDocument", "Дополнительная информация/Представленные документы № ");
			try {
				for (Instance doc : document) {
					Integer relIndex = (Integer) Format.b(Integer.class, Format.c(Util.get(doc, "sortIndex")));
					// A document without a sort index is reported under index 0.
					if (relIndex == null) {
						relIndex = 0;
					}
					setIndexForSection("ECPresentedDocument", relIndex);
					validatePresDoc(doc, nameResolver, type);
				}
			} finally {
				endSection();
			}
		}
	}
	
	/**
	 * Выполняет проверку представленного документа.
	 * @param doc документ, в котором выполняется контроль.
	 * @param nameResolver описание выражений.
	 * @param type тип проверяемого документа.
	 */
	private void validatePresDoc(Instance doc, Map<String, Object> nameResolver, Type type) {
		errors().addAll(new ECPresentedDocumentsControl().validate(nameResolver(), nameResolver, type, doc));
	}	
}
