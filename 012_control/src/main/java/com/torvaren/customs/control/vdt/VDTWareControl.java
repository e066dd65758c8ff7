/*
 * Validates one goods item of a customs declaration. The item's checks run in a fixed order, and
 * each check records its problems through the inherited registerError and registerWarning calls.
 * The date used for every classifier lookup is taken from the parent declaration. Preceding
 * documents are checked by a separate control, and its errors are added to this control's list in
 * the middle of the sequence. validate then returns the whole list that errors() has built up.
 */
package com.torvaren.customs.control.vdt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class VDTWareControl extends AbstractControl {
	
	@Override
	public List<ControlError> validate(Map<String, Object> domains, Type t, Instance ware) {
		validateWarePart(ware, domains, t);
		return errors();
	}

	private void validateWarePart(Instance ware, Map<String, Object> domains,
			Type t) {
		// The parent declaration's declarationDate is used as the effective date, so classifier
		// codes must be valid on the date the declaration was made, not on the current date.
		Instance decl = (Instance) Util.get(ware, "declaration");
		Date validationDate = (Date) Util.get(decl, "declarationDate");

		// The country is checked against the classifier only when validateRequiredField reports
		// country.code as present. This way a missing code produces only the required-field error.
		if (validateRequiredField(ware, getDescription(ware, "country"), "ВДТ.18.1", "country.code")) {
			validateCountryFields(domains, t, validationDate, ware, getDescription(ware, "country"), "ВДТ.18.1", "country");
		}
		
		validateMeasure(domains, t, validationDate, ware, "ВДТ.18.2", "grossWeightQuantity", "grossWeightUnit", "grossWeightUnit.code", "grossWeightUnit.short");
		validateNumericLinkFiled(domains, t, validationDate, ware, "ВДТ.18.3", "valueAmount", "currency", "currency.code", "currency.alpha3");
		validateNomenclature(domains, t, validationDate, ware, "ВДТ.18.4", "nomenclature.code", "nomenclature");
		validateDescription(domains, t, ware, "ВДТ.18.5", "description");
		validateIntellectualProperty(domains, t, validationDate, ware, "ВДТ.18.6", "country", "VDTIntellectualProperty", "registryCode", "country.code", "country.alpha2", "country.short", "ipObjectId");
		validateMeasure(domains, t, validationDate, ware, "ВДТ.18.8", "goodsMeasure", "unitAdd", "unitAdd.code", "unitAdd.short");
		validatePrecedingDocumentsPart(ware, domains, t);
		validatePresentedDoc(ware, "ВДТ.18.10", "VDTPresentedDoc", "country.code", "country.alpha2", "country.short", "docRegNum", "DTMTransportModeCode", "vehicleDeclRegNum");	
		// This runs after the preceding-document and presented-document checks, so its messages
		// come last in the error list.
		validateAdditionalMeasureUnit(domains, t, ware, validationDate);
		
	}
	
	protected void validateAdditionalMeasureUnit(Map<String, Object> domains, Type t, Instance ware, Date validationDate) {

		// A null result means no nomenclature entry is valid for this code on the declaration
		// date. The unit-matching branch is then skipped, but the linkage, unit classifier, scale
		// and positivity checks below still run.
		Instance nomenclature = ClassifierProcedures.getValidNomenclatureByCode (domains, t, (String) Util.get(ware, "nomenclature.code"), validationDate);
		if (nomenclature != null) {
			String unitCodeNom = (String) Util.get(nomenclature, "unitCode");
			// There are three cases. If the nomenclature requires a unit and the item has none, an
			// error is recorded. If the item has a unit that differs from the required one, an
			// error is recorded. If the nomenclature requires no unit and the item gives one, an
			// error is recorded.
			if (unitCodeNom != null) {
				if (IsEmptyProcedures.isEmptyOrNull(ware, "unitAdd.code")) {
					 registerError(
							"Графа 18. Согласно ТНВЭД должно быть указано количество товара в доп. единице измерения (код " + unitCodeNom + ")",
							"unitAdd.code", "ВДТ.18.1");
				} else {
					if (!unitCodeNom.equals(Util.get(ware, "unitAdd.code"))) {
						registerError("Графа 18. Поле \"Код единицы измерения\" должно соответствовать ТНВЭД (код " + unitCodeNom + ")",
								"unitAdd.code", "ВДТ.18.2");
					}
				}
			} else {
				if (!IsEmptyProcedures.isEmptyOrNull(ware, "unitAdd.code")) {
					registerError("Графа 18. Согласно ТНВЭД количество товара в доп. единице измерения не заполняется", "unitAdd.code", "ВДТ.18.3");
				}
			}
		}

		 validateLinkedFields(ware, "Графа 18", "ВДТ.18.4", "unitAdd.short", "unitAdd.code", "goodsMeasure");

		 validateMeasureUnitFields(domains, t, validationDate, ware, "Графа 18", "ВДТ.18.5", "unitAdd");
		 validateMeasureUnitFieldScale (ware);

		// These checks run only when a quantity is present. For example, with unit 796 a quantity
		// of 0.5 fails the whole-number check (18.6). With any unit other than 715 or 796, a
		// quantity of 0 fails the positive check (18.7). A quantity of 3.2 under such a unit
		// passes.
		if (!IsEmptyProcedures.isEmptyOrNull(ware, "goodsMeasure")) {
			String[] units = new String[] { "715", "796" };
			if (EqualsProcedures.isExistsAtLeastOneValue(ware, "unitAdd.code", units)) {
				if (IsEmptyProcedures.lessThenOrNotNumber(ware, "goodsMeasure", 1)) {
					 registerError(
							"Графа 18. Количество товара в доп. ед. измерения должно содержать целое положительное значение для единицы измерения пары или штуки.",
							"goodsMeasure", "ВДТ.18.6");
				}
			} else {
				Double amount = (Double) Util.get(ware, "goodsMeasure");
				if (amount <= 0) {
					 registerError(
							"Графа 18. Количество товара в доп. ед. измерения должно содержать положительное значение.",
							"goodsMeasure", "ВДТ.18.7");
				}
			}
		}

	}
	/**
	 * The amount is required. A negative value is an error and a zero value is only a warning. For
	 * example, -5 gives an error, 0 gives a warning and 12.5 gives nothing. Once the linked code
	 * fields agree, the currency is checked against its classifier.
	 */
	private void validateNumericLinkFiled(Map<String, Object> domains, Type t,
			Date validationDate, Instance ware, String rule,
			String requareFiled, String classifierName, 
			String requareLinkField1, String requareLinkField2) {

			
			if (validateRequiredField(ware, getDescription(ware, requareFiled), rule, requareFiled)) {
			
				// BigDecimal.compareTo ignores scale, so a value such as 0.00 is treated as equal
				// to zero here and gets the warning, not the error.
				if (-1 == Util.getBigDecimal(ware, requareFiled).compareTo (BigDecimal.ZERO)) {
					 registerError(
							getDescription(ware, requareFiled) + ". Значение поля должно быть больше либо равно 0.",
							requareFiled, rule);
				} else {
					if (0 == Util.getBigDecimal(ware, requareFiled).compareTo (BigDecimal.ZERO)) {
						 registerWarning(
								"Обратите внимание: " + getDescription(ware, requareFiled) + ". Значение поля равно 0.",
								requareFiled, rule);
					}
				}
				if (validateLinkedFields(ware, getDescription(ware, requareFiled), rule, requareFiled, requareLinkField1, requareLinkField2)) {
					validateClassifierCodeField(domains, t, validationDate, ware, getDescription(ware, classifierName), rule, classifierName);			
				}
			}

	}

	/**
	 * This works like validateNumericLinkFiled, except that the quantity is optional. The sign
	 * checks are skipped when it is empty, and the unit classifier is consulted only when
	 * validateLinkedFields returns true.
	 */
	private void validateMeasure(Map<String, Object> domains, Type t,
			Date validationDate, Instance ware, String rule, String requareFiled, 
			String classifierName, String requareLinkField1, String requareLinkField2) {
		
		boolean linkFields = false;
		// The sign check runs only when the quantity field is filled. The linked-field check below runs
		// in every case.
		if (!IsEmptyProcedures.isEmptyOrNull(ware, requareFiled)) {
			
			if (-1 == Util.getBigDecimal(ware, requareFiled).compareTo (BigDecimal.ZERO)) {
				 registerError(
						getDescription(ware, requareFiled) + ". Значение поля должно быть больше либо равно 0.",
						requareFiled, rule);
			} else {
				if (0 == Util.getBigDecimal(ware, requareFiled).compareTo (BigDecimal.ZERO)) {
					 registerWarning(
							"Обратите внимание: " + getDescription(ware, requareFiled) + ". Значение поля равно 0.",
							requareFiled, rule);
				}
			}
		}
		// For rule ВДТ.18.8 the messages use the fixed label "Графа 18". For every other rule the
		// label is the quantity field's own description.
		linkFields = validateLinkedFields(ware, rule.equals("ВДТ.18.8")?"Графа 18":getDescription(ware, requareFiled), rule, requareFiled, requareLinkField1, requareLinkField2);
		if (linkFields) {
			validateMeasureUnitFields(domains, t, validationDate, ware, getDescription(ware, classifierName), rule, classifierName);
		}
			    
		
	}

	private void validateDescription(Map<String, Object> domains, Type t,
			Instance ware, String rule, String requareFiled) {
		 validateRequiredField(ware, getDescription(ware, requareFiled), rule,
				requareFiled);

		if (!IsEmptyProcedures.isEmptySet(ware, "VDTWareDescription")) {
			Collection<Instance> descriptions = Util.getCollection(ware,
					"VDTWareDescription");
			Iterator iter = descriptions.iterator();
			int count = 1;
			while (iter.hasNext()) {
				Instance instance = (Instance) iter.next();
				count++;
			}

		}
	}
	

	/**
	 * The required-field message uses the classifier field's description, but the check itself is
	 * on the code field. The classifier lookup runs only when that code is present.
	 */
	private void validateNomenclature(Map<String, Object> domains, Type t,
			Date validationDate, Instance ware, String rule, String requareFiled,
			String classifierName) {

			if (validateRequiredField(ware, getDescription(ware, classifierName), rule, requareFiled)) {
				validateClassifierCodeField(domains, t, validationDate, ware, getDescription(ware, classifierName), rule, classifierName);			
			}

	}

	/**
	 * Rows are numbered from 1 in the required-field messages, so the second row is labelled
	 * "раздел 2". Each row's country is then checked against the classifier. An empty set produces
	 * no messages.
	 */
	private void validateIntellectualProperty(Map<String, Object> domains,
			Type t, Date validationDate, Instance ware, String rule, String classifierName,
			String mappingSetName, String... requareFileds) {
		if (!IsEmptyProcedures.isEmptySet(ware, mappingSetName)) {
			Collection<Instance> intellecProp = Util.getCollection(ware,
					mappingSetName);
			Iterator iter = intellecProp.iterator();
			int count = 1;
			while (iter.hasNext()) {
				Instance ipo = (Instance) iter.next();
				for (String field : requareFileds) {
					 validateRequiredField(ipo, getDescription(ware, mappingSetName) + " раздел " + count,
							rule, field);
				}
				
				validateCountryFields(domains, t, validationDate, ipo, getDescription(ware, mappingSetName), rule, classifierName);
				count++;
			}

		} 
	}

	private void validatePrecedingDocumentsPart(Instance ware,
			Map<String, Object> domains, Type t) {		
		// The nested control shares this control's nameResolver. Its returned list is added to the
		// end of this control's errors.
		errors().addAll(new VDTPrecedingDocumentsControl().validate(nameResolver(), domains, t, ware));
	}

	/**
	 * Unlike the intellectual-property set, this set must not be empty: an empty set records an
	 * error. Rows are labelled "№1", "№2" and so on in the required-field messages.
	 */
	private void validatePresentedDoc(Instance ware, String rule, String mappingSetName,
			String... requiredFields) {
		if (!IsEmptyProcedures.isEmptySet(ware, mappingSetName)) {
			Collection<Instance> precDocs = Util.getCollection(ware, mappingSetName);
			Iterator iter = precDocs.iterator();
			int count = 1;
			while (iter.hasNext()) {
				Instance doc = (Instance) iter.next();

				for (String field : requiredFields) {
					 validateRequiredField(doc, getDescription(ware, mappingSetName) + " №" + count,
							rule, field);
				}
				count++;
			}

		} else {
			 registerError(
					getDescription(ware, mappingSetName) + " раздел не может быть пустым.",
					mappingSetName, rule);
		}
	}

	/**
	 * The description returned here is the human-readable label placed at the front of every
	 * message that this class records.
	 */
	private String getDescription(Instance in, String mappingFiled) {
		return Util.getSimpleDescription(in, mappingFiled);

	}
	

}
