/*
 * Validates one goods item of a customs declaration, box by box, and collects errors, warnings and
 * notes. validate calls validateWarePart, which reads the parent declaration from the item's
 * "declaration" field, takes its filing date and rate-application date, and runs the box checks in
 * a fixed order. Some boxes are checked here; others go to separate control classes whose error
 * lists are appended to this control's errors(). Classifier lookups use the rate-application date,
 * while cost checks use the filing date to choose the default currency scale. validateOutlays
 * recomputes boxes 45 and 46 from invoice cost, exchange rates and declared expenses and compares
 * them with the entered values.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.common.CheckSpecificPayments;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;

public class DTWareControl extends AbstractControl {	
	/**
	 * Decimal scales. COST_SCALE (2 places) rounds costs and the computed box 46 values.
	 * CURRENCY_SCALE (4 places) rounds exchange rates read from the declaration. WEIGHT_SCALE
	 * holds six places.
	 */
	private static final int WEIGHT_SCALE = 6;
	private static final int COST_SCALE = 2;
	private static final int CURRENCY_SCALE = 4;
	
	/**
	 * Entry point. It runs every item check, then returns the shared errors() list. That list
	 * holds everything registered through registerError, registerWarning and registerInfo, plus
	 * the results merged in from the sub-controls.
	 */
	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type declType, Instance wareInstance) {
		// Все графы товара
		validateWarePart(wareInstance, nameResolver, declType);
		
		return errors();
	}

	/**
	 * Runs the box checks in declaration box order. Both dates come from the parent declaration,
	 * not the item. applyRateDate selects which classifier entries are valid for the lookups, and
	 * declarationDate sets the default currency scale for the cost checks.
	 */
	private void validateWarePart(Instance wareInstance, Map<String, Object> nameResolver, Type declType) {
		// Даты подачи декларации и применения курса берутся из декларации
		Instance decl = (Instance)Util.get(wareInstance, "declaration");
		Date declarationDate = (Date)Util.get(decl, "declarationDate");
		Date applyRateDate = (Date)Util.get(decl, "applyRateDate");

		// Графа 31. Описание товара
		validateWareDescription(nameResolver, declType, wareInstance);

		// Графа 31. Количество
		validateQuantities(wareInstance, nameResolver, declType, applyRateDate);

		// Box 32.2. The base validateFieldValue checks wareFeatures against the two allowed values
		// МПО and ЭКГ.
		validateFieldValue(wareInstance, "Графа 32.2", "ДТ.32.2", "wareFeatures", "МПО", "ЭКГ");

		// Графа 33. Код товара
		validateNomenclature(wareInstance, nameResolver, declType, applyRateDate);

		// Графа 34. Код страны происхождения
		validateOriginCountry(nameResolver, declType, decl, wareInstance, applyRateDate);

		// Графа 35. Вес брутто, кг
		validateGrossWeight(wareInstance);

		// Графа 36. Преференция
		validatePrivileges(wareInstance, nameResolver, declType, decl, applyRateDate);

		// Графа 37. Процедура
		validateCustomsMode(wareInstance, nameResolver, declType, applyRateDate);

		// Графа 38. Вес нетто, кг
		validateNetWeight(wareInstance);

		// Графа 39. Квота
		validateQuotas(nameResolver, declType, wareInstance, applyRateDate);

		// Графа 40. Предшествующий документ
		validatePrecedingDocumentsPart(wareInstance, nameResolver, declType);

		// Графа 41. Информация о количестве
		validateAdditionalMeasureUnit(nameResolver, declType, wareInstance, applyRateDate);

		// Графа 43. Метод определения таможенной стоимости
		validateCostMethod(nameResolver, declType, decl, wareInstance, applyRateDate);

		// Графа 44. Представляемые документы
		validatePresentedDocumentsPart(wareInstance, nameResolver, declType);
		
		// Графа 44. Дополнительно
		validateProcessingWareDescriptionPart(wareInstance, nameResolver, declType);
		
		// Графа 45. Таможенная стоимость, валюта
		// Графа 46. Статистическая стоимость
		validateCost(wareInstance, decl, nameResolver, declType, declarationDate);
		
		// Проверка расходов для Графы 45 и Графы 46
		validateOutlays(decl, wareInstance, declarationDate);
		
		// Графа 47. Начисления и платежи
		// Графа 48. Расчеты таможенных платежей и пр.
		validatePaymentsPart(wareInstance, nameResolver, declType);
	}

	/**
	 * Box 35. For the two listed nomenclature codes the gross weight must be left empty. Otherwise
	 * it is required: a negative value is an error and exactly zero only a warning. The scale
	 * check at the end runs in every case, including the empty-field branch.
	 */
	protected void validateGrossWeight(Instance wareInstance) {
		if (EqualsProcedures.isExistsAtLeastOneValue(wareInstance, "nomenclature.code", new String[]{"4907003000", "7118900000"})) {
			validateEmptyFields(wareInstance, "Графа 35", "ДТ.35.1", "grossWeight");
		} else if (validateRequiredField(wareInstance, "Графа 35", "ДТ.35.2", "grossWeight")) {
			Double grossWeight = (Double)Util.get(wareInstance, "grossWeight");
			if (grossWeight < 0) {
				registerError("Графа 35. Вес брутто должен быть больше либо равен 0.", "grossWeight", "ДТ.35.3");
			} else if (grossWeight == 0) {
				registerWarning("Графа 35. Обратите внимание. Вес брутто равен 0.", "grossWeight", "ДТ.35.3");
			}
		}
		
		validateWeightFieldScale(wareInstance, "Графа 35", "ДТ.35.4", "grossWeight");
	}
	
	/* Код товара из 4 знаков допускается при признаке перемещения «001»; код «0000» не сверяется с классификатором. */
	protected void validateNomenclature(Instance wareInstance, Map<String, Object> nameResolver, Type declType, Date applyRateDate) {
		// The rest of the code check runs only when the code is present.
		// validateSpecialRequirements is also skipped when the code is missing.
		if (validateRequiredField(wareInstance, "Графа 33", "ДТ.33.1", "nomenclature.code")) {
			// The code "0000" skips both the length check and the classifier check, but the
			// special requirements below still run for it.
			if (!EqualsProcedures.isEquals(wareInstance, "nomenclature.code", "0000")) {
				// Codes shorter than 10 characters are rejected unless the transfer feature is
				// "001". With "001" a short code goes straight to the classifier check instead.
				if (!EqualsProcedures.isEquals(wareInstance, "WareTransferFeature.code", "001") && ((String)Util.get(wareInstance, "nomenclature.code")).length() < 10) {
					registerError("Графа 33. Код товара должен быть не менее 10 цифр.", "nomenclature.code", "ДТ.33.3");
				} else {
					// validateClassifierCodeField reports a code unknown on applyRateDate. The
					// item is then looked up again to read its longName, because some classifier
					// entries exist only as placeholders whose description marks them as absent
					// from the nomenclature.
					validateClassifierCodeField(nameResolver, declType, applyRateDate, wareInstance, "Графа 33", "ДТ.33.2", "nomenclature");
					Instance nomenclature = ClassifierProcedures.getValidNomenclatureByCode(nameResolver, declType, (String)Util.get(wareInstance, "nomenclature.code"), applyRateDate);
					String desc = (String)Util.get(nomenclature, "longName");
					// The equals call is made on the constant, so a null nomenclature, and hence a
					// null desc, simply fails the comparison.
					if ("В ТН ВЭД ОТСУТСТВУЕТ".equals(desc)) { 
						registerError("Графа 33. Код товара содержит значение, отсутствующее в ТН ВЭД.", "nomenclature.code", "ДТ.33.2");
					}
				}
			}
			
			// Специальные требования в зависимости от преференции и страны происхождения
			validateSpecialRequirements(wareInstance, nameResolver, declType);
		}
		
		// Boxes 33.4 and 33.5 are single-letter marks. Each must hold only its letter, "С" or "И",
		// when filled.
		validateFieldValue(wareInstance, "Графа 33", "ДТ.33.4", "additionalSign", "С");
		validateFieldValue(wareInstance, "Графа 33", "ДТ.33.5", "intellectPropertySign", "И");
		
		// Because && binds tighter than ||, the value check runs when CIMSign is empty, or when
		// the marking flag is not "ПВ" and no CIM quantity is given. Otherwise CIMSign is filled
		// while either the flag is "ПВ" or a quantity is present, and that is an error. The
		// message names the "ПВ" reason first when both apply.
		if (IsEmptyProcedures.isEmptyOrNull(wareInstance, "CIMSign") || !EqualsProcedures.isEquals(wareInstance, "CIMMarkingFlag", "ПВ") && IsEmptyProcedures.isEmptyOrNull(wareInstance, "CIMQuantity")) {
			validateFieldValue(wareInstance, "Графа 33", "ДТ.33.6", "CIMSign", "М");
		} else {
			registerError("Графа 33. Поле \"Маркировка (\"М\")\" не должно быть заполнено, поскольку " + (EqualsProcedures.isEquals(wareInstance, "CIMMarkingFlag", "ПВ") ? "указан признак нанесения идентификационных знаков после выпуска." : "указано количество идентификационных знаков."), "CIMSign", "ДТ.33.7");
		}
	}
	
	/**
	 * Box 34. The origin country is required unless the item has one of the two listed codes or
	 * transfer feature "001". The classifier check at step two still runs whenever a country is
	 * filled in.
	 */
	protected void validateOriginCountry(Map<String, Object> nameResolver, Type declType, Instance decl, Instance wareInstance, Date applyRateDate) {
		// Для кодов 4907003000, 7118900000 и безупаковки товара код страны происхождения можно не указывать
		if (!EqualsProcedures.isExistsAtLeastOneValue(wareInstance, "nomenclature.code", new String[]{"4907003000", "7118900000"}) 
				&& !EqualsProcedures.isEquals(wareInstance, "WareTransferFeature.code", "001")) {
			validateRequiredFields(wareInstance, "Графа 34", "ДТ.34.1", "country.alpha2");
		}
		
		validateCountryFields(nameResolver, declType, applyRateDate, wareInstance, "Графа 34", "ДТ.34.2", "country");
		
		// Проверяем графу 34 ДТ на соответствие коду страны происхождения в декларации (графа 16 ДТ).
		if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "country.alpha2")) {
			String wareAlpha2 = (String)Util.get(wareInstance, "country.alpha2");
			if (!IsEmptyProcedures.isEmptyOrNull(decl, "originCountry.short") && !EqualsProcedures.isEquals(decl, "originCountry.short", "РАЗНЫЕ")) {
				// An "originCountry" entry already placed in nameResolver is reused. Only without
				// it is the country looked up by its short name in the classifier valid on
				// applyRateDate.
				Instance country = nameResolver.containsKey("originCountry") ? (Instance)nameResolver.get("originCountry")
						: (Instance)ClassifierProcedures.getValidCountryTSClassifierByShortName(nameResolver, decl, declType, "originCountry.short", applyRateDate);
				// If no country is found, nothing is reported. Otherwise the item's alpha-2 code
				// must equal the classifier's, and the expected code is passed with the error.
				if (country != null && !wareAlpha2.equals(Util.get(country, "alpha2"))) {
					registerError(new StringBuilder()
									.append("Графа 34. Указан код страны происхождения ").append(wareAlpha2)
									.append(" , хотя в декларации (графа 16) указана страна происхождения ")
									.append((Object)Util.get(decl, "originCountry.short"))
									.append(" (").append((Object)Util.get(country, "alpha2")).append(").")
									.toString(), "country.alpha2", "ДТ.34.3", Util.get(country, "alpha2"));
				}
			}
		}
	}
	
	/**
	 * Box 37 has three parts: main procedure, preceding procedure and transfer feature. Each is
	 * required, and each is checked against its classifier only once it is present, so a missing
	 * code gives one error, not two.
	 */
	protected void validateCustomsMode(Instance wareInstance, Map<String, Object> nameResolver, Type declType, Date applyRateDate) {
		if (validateRequiredField(wareInstance, "Графа 37.1", "ДТ.37.1", "MainCustomsModeCode.code")) {
			validateClassifierCodeField(nameResolver, declType, applyRateDate, wareInstance, "Графа 37.1", "ДТ.37.1", "MainCustomsModeCode");
		}
		if (validateRequiredField(wareInstance, "Графа 37.2", "ДТ.37.2", "PrecedingCustomsModeCode.code")) {
			validateClassifierCodeField(nameResolver, declType, applyRateDate, wareInstance, "Графа 37.2", "ДТ.37.2", "PrecedingCustomsModeCode");
		}
		if (validateRequiredField(wareInstance, "Графа 37.3", "ДТ.37.3", "WareTransferFeature.code")) {
			validateClassifierCodeField(nameResolver, declType, applyRateDate, wareInstance, "Графа 37.3", "ДТ.37.3", "WareTransferFeature");
		}
	}
	
	/* Для кодов 4907003000 и 7118900000 веса нетто не заполняются (оба поля). */
	protected void validateNetWeight(Instance wareInstance) {
		// Box 38. The two listed codes require both net weights to be empty. The two required
		// checks short-circuit, so a missing netWeight hides the netWeightNoPack required error,
		// and the numeric checks below run only when both are present.
		if (EqualsProcedures.isExistsAtLeastOneValue(wareInstance, "nomenclature.code", new String[]{"4907003000", "7118900000"})) {
			validateEmptyFields(wareInstance, "Графа 38", "ДТ.38.1", "netWeight", "netWeightNoPack");
		} else if (validateRequiredField(wareInstance, "Графа 38", "ДТ.38.2", "netWeight") && validateRequiredField(wareInstance, "Графа 38", "ДТ.38.2", "netWeightNoPack")) {
			Double grossWeight = (Double)Util.get(wareInstance, "grossWeight");
			Double netWeight = (Double)Util.get(wareInstance, "netWeight");
			Double netWeightNoPack = (Double)Util.get(wareInstance, "netWeightNoPack");
			
			if (netWeight < 0) {
				registerError("Графа 38. Вес нетто должен быть больше либо равен 0.", "netWeight", "ДТ.38.3");
			} else if (netWeight == 0) {
				registerWarning("Графа 38. Обратите внимание. Вес нетто равен 0.", "netWeight", "ДТ.38.3");
			}
			
			// Net weight is compared with gross weight only when gross weight is filled, since box
			// 35 may legitimately be empty.
			if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "grossWeight") && netWeight > grossWeight) {
				registerError(new StringBuilder().append("Графа 38. Вес нетто (").append(Format.c(netWeight)).append(") должен быть меньше веса брутто (").append(Format.c(grossWeight)).append(")").toString(), "netWeight", "ДТ.38.4");
			}
			
			if (netWeightNoPack < 0) {
				registerError("Графа 38. Вес нетто без упаковки должен быть больше либо равен 0.", "netWeightNoPack", "ДТ.38.5");
			} else if (netWeightNoPack == 0) {
				registerWarning("Графа 38. Обратите внимание. Вес нетто без упаковки равен 0.", "netWeightNoPack", "ДТ.38.5");
			}
			
			// This pair catches a value without packaging that exceeds the value with packaging.
			// For example, netWeight 10.5 with netWeightNoPack 11.0 is reported.
			if (netWeight < netWeightNoPack) {
				registerError(new StringBuilder().append("Графа 38. Вес нетто без упаковки (").append(Format.c(netWeightNoPack)).append(") должен быть меньше веса нетто (").append(Format.c(netWeight)).append(")").toString(), "netWeightNoPack", "ДТ.38.6");
			}
		}
		
		// Scale checks run regardless of the branch above, so an over-precise value is reported
		// even when other errors occurred.
		validateWeightFieldScale(wareInstance, "Графа 38", "ДТ.38.7", "netWeight");
		validateWeightFieldScale(wareInstance, "Графа 38", "ДТ.38.7", "netWeightNoPack");
	}
	
	/**
	 * Box 39 allows up to three quota amounts: two in measure units and one in a currency. For
	 * each, the linked-field check requires the amount and its unit or currency fields to be
	 * filled together, and the unit or currency is then checked against its classifier.
	 */
	protected void validateQuotas(Map<String, Object> nameResolver, Type declType, Instance wareInstance, Date applyRateDate) {
		validateLinkedFields(wareInstance, "Графа 39", "ДТ.39.1", "quotaQuantity", "QuotaMeasureUnitQualifierCode.code", "QuotaMeasureUnitQualifierCode.short");
		validateMeasureUnitFields(nameResolver, declType, applyRateDate, wareInstance, "Графа 39", "ДТ.39.2", "QuotaMeasureUnitQualifierCode");
		
		validateLinkedFields(wareInstance, "Графа 39", "ДТ.39.3", "quotaQuantity2", "QuotaMeasureUnitQualifierCode2.code", "QuotaMeasureUnitQualifierCode2.short");
		validateMeasureUnitFields(nameResolver, declType, applyRateDate, wareInstance, "Графа 39", "ДТ.39.4", "QuotaMeasureUnitQualifierCode2");
		
		validateLinkedFields(wareInstance, "Графа 39", "ДТ.39.5", "quotaCurrencyQuantity", "QuotaCurrencyCode.code");
		validateCurrencyFields(nameResolver, declType, applyRateDate, wareInstance, "Графа 39", "ДТ.39.6", "QuotaCurrencyCode");
	}
	
	/**
	 * Box 43. The valuation method is required only when DefineDirection classifies the
	 * declaration as an import. A value entered for other directions is still checked against the
	 * classifier.
	 */
	protected void validateCostMethod(Map<String, Object> nameResolver, Type declType, Instance decl, Instance wareInstance, Date applyRateDate) {
		if (DefineDirection.isImport(declType, decl)) {
			validateRequiredFields(wareInstance, "Графа 43", "ДТ.43.2", "costMethod.code");
		}
		
		validateClassifierCodeField(nameResolver, declType, applyRateDate, wareInstance, "Графа 43", "ДТ.43.3", "costMethod");
	}
	
	/**
	 * Box 41. The nomenclature entry valid on applyRateDate decides whether an additional unit is
	 * needed. If the entry has a unitCode, the item must carry exactly that unit; if not, the item
	 * must leave it empty. Nothing is checked here when the code has no classifier entry.
	 */
	protected void validateAdditionalMeasureUnit(Map<String, Object> nameResolver, Type declType, Instance wareInstance, Date applyRateDate) {
		Instance nomenclature = ClassifierProcedures.getValidNomenclatureByCode(nameResolver, declType, (String)Util.get(wareInstance, "nomenclature.code"), applyRateDate);
		
		if (nomenclature != null) {
			String unitCodeNom = (String)Util.get(nomenclature, "unitCode");
			if (unitCodeNom != null) {
				if (IsEmptyProcedures.isEmptyOrNull(wareInstance, "unitAdd.code")) {
					registerError(new StringBuilder()
					.append("Графа 41. Согласно ТНВЭД должно быть указано количество товара в доп. единице измерения (код ")
					.append(unitCodeNom)
					.append(")").toString(), "unitAdd.code", "ДТ.41.1");					
				} else if (!unitCodeNom.equals(Util.get(wareInstance, "unitAdd.code"))) {
					registerError(new StringBuilder()
					.append("Графа 41. Поле \"Код единицы измерения\" должно соответствовать ТНВЭД (код ")
					.append(unitCodeNom)
					.append(")").toString(), "unitAdd.code", "ДТ.41.2");
				}
			} else if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "unitAdd.code")) {
				registerError("Графа 41. Согласно ТНВЭД количество товара в доп. единице измерения не заполняется", "unitAdd.code", "ДТ.41.3");
			}			
		}		
		
		// Independently of the classifier, the unit's short name, code and amount must be filled
		// together, the unit must exist in the measure-unit classifier, and the amount's scale is
		// checked.
		validateLinkedFields(wareInstance, "Графа 41", "ДТ.41.4", "unitAdd.short", "unitAdd.code", "unitAmount");
		validateMeasureUnitFields(nameResolver, declType, applyRateDate, wareInstance, "Графа 41", "ДТ.41.5", "unitAdd");
		
		validateMeasureUnitFieldScale(wareInstance);
		
		if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "unitAmount")) {
			String[] units = {"715", "796"};	
			
			// Если код дополнительной единицы измерения равен «715» или «796», то количество должно быть не меньше 1.
			if (EqualsProcedures.isExistsAtLeastOneValue(wareInstance, "unitAdd.code", units)) {
				// For units "715" and "796" (pairs or pieces, per the message) the amount must be
				// a number not less than 1. For any other unit it only has to be above zero; for
				// example, 0.5 passes for other units but fails for these two.
				if (IsEmptyProcedures.lessThenOrNotNumber(wareInstance, "unitAmount", 1)) {
					registerError("Графа 41. Количество товара в доп. ед. измерения должно содержать целое положительное значение для единицы измерения пары или штуки.", "unitAmount", "ДТ.41.6");
				}
			} else {
				Double amount = (Double)Util.get(wareInstance, "unitAmount");
				if (amount <= 0) {
					registerError("Графа 41. Количество товара в доп. ед. измерения должно содержать положительное значение.", "unitAmount", "ДТ.41.7");
				}
			}
		}
	}
	
	/**
	 * Box 31 quantities. Each of four quantity and unit pairs is first checked as linked fields
	 * and against the measure-unit classifier. After that the quantities are compared with the
	 * goods-group lines, with box 41 and with the net weight.
	 */
	protected void validateQuantities(Instance wareInstance, Map<String, Object> nameResolver, Type declType, Date applyRateDate) {
		validateLinkedFields(wareInstance, "Графа 31. Кол-во товара в специф. ед. изм", "ДТ.31-1-ЕИ.1", "quantity", "unit.code", "unit.short");
		validateMeasureUnitFields(nameResolver, declType, applyRateDate, wareInstance, "Графа 31. Кол-во товара в специф. ед. изм", "ДТ.31-1-ЕИ.2", "unit");
		
		validateLinkedFields(wareInstance, "Графа 31. Кол-во подакцизного товара", "ДТ.31-1-ЕИ.3", "exciseQuantity", "unitExcise.code", "unitExcise.short");
		validateMeasureUnitFields(nameResolver, declType, applyRateDate, wareInstance, "Графа 31. Кол-во подакцизного товара", "ДТ.31-1-ЕИ.4", "unitExcise");
		
		validateLinkedFields(wareInstance, "Графа 31. Кол-во подконтрольного товара", "ДТ.31-1-ЕИ.5", "dueQuantity", "unitDue.code", "unitDue.short");
		validateMeasureUnitFields(nameResolver, declType, applyRateDate, wareInstance, "Графа 31. Кол-во подконтрольного товара", "ДТ.31-1-ЕИ.6", "unitDue");
		
		validateLinkedFields(wareInstance, "Графа 31. Кол-во товара (переработка и СТЗ)", "ДТ.31-1-ЕИ.7", "STZQuantity", "unitSTZ.code", "unitSTZ.short");
		validateMeasureUnitFields(nameResolver, declType, applyRateDate, wareInstance, "Графа 31. Кол-во товара (переработка и СТЗ)", "ДТ.31-1-ЕИ.8", "unitSTZ");
		
		// The goods-group lines under DTWareGroupInformation are summed per unit code. Only the
		// sum for the STZ unit is compared, and only if some line uses that unit. For example,
		// lines of 10 and 15 in the same unit give 25, which matches an STZQuantity of 25.0
		// because compareTo ignores scale.
		if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "STZQuantity") && !IsEmptyProcedures.isEmptyOrNull(wareInstance, "unitSTZ.code")) {
			BigDecimal stzQuantity = BigDecimal.valueOf((Double)Util.get(wareInstance, "STZQuantity"));
			String codeSTZ = (String)Util.get(wareInstance, "unitSTZ.code");
			
			Collection<Instance> groupWares = Util.getCollection(wareInstance, "DTWareGroupInformation");
			if (groupWares != null) {
				Map<String, BigDecimal> quantities = new HashMap<String, BigDecimal>();
				for (Instance groupWare : groupWares) {
					SumProcedures.sumOfQuantities(groupWare, quantities, "MeasureUnitQualifierName.code", "goodsQuantity");
				}
				
				BigDecimal goodsQuantity = quantities.get(codeSTZ);
				if (goodsQuantity != null && goodsQuantity.compareTo(stzQuantity) != 0) {
					registerError(new StringBuilder()
					.append("Количество товара СТЗ/Переработки ").append(stzQuantity.stripTrailingZeros())
					.append(" ").append((Object)Util.get(wareInstance, "unitSTZ.short"))
					.append(" не совпадает с количеством товара в группе товаров ").append(goodsQuantity.stripTrailingZeros())
					.append(" ").append((Object)Util.get(wareInstance, "unitSTZ.short")).append(".").toString(), "STZQuantity", "ДТ.31-1-ЕИ.9");
				}
			}
		}
		
		// The same per-unit grouping is rebuilt here to compare the additional-unit amount from
		// box 41 with the group total in the same unit. If no group line uses that unit, there is
		// no error.
		if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "unitAmount") && !IsEmptyProcedures.isEmptyOrNull(wareInstance, "unitAdd.code")) {
			BigDecimal addQuantity = BigDecimal.valueOf((Double)Util.get(wareInstance, "unitAmount"));
			String codeAdd = (String)Util.get(wareInstance, "unitAdd.code");
			
			Collection<Instance> groupWares = Util.getCollection(wareInstance, "DTWareGroupInformation");
			if (groupWares != null) {
				Map<String, BigDecimal> quantities = new HashMap<String, BigDecimal>();
				for (Instance groupWare : groupWares) {
					SumProcedures.sumOfQuantities(groupWare, quantities, "MeasureUnitQualifierName.code", "goodsQuantity");
				}
				
				BigDecimal goodsQuantity = quantities.get(codeAdd);
				if (goodsQuantity != null && goodsQuantity.compareTo(addQuantity) != 0) {
					registerError(new StringBuilder()
					.append("Товар № ").append((Object)Util.get(wareInstance, "wareIndex")).append(". ")
					.append("Количество товара в графе 41 'Дополнительная единица измерения (№41)' должно быть равно количеству товара, указанного в графе 31.")
					.toString(), "unitAmount", "ДТ.31-1-ЕИ.12");
				}
			}
		}
		
		// This repeats the group comparison for the specific-unit quantity and its unit code.
		if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "quantity") && !IsEmptyProcedures.isEmptyOrNull(wareInstance, "unit.code")) {
			BigDecimal addQuantity = BigDecimal.valueOf((Double)Util.get(wareInstance, "quantity"));
			String codeAdd = (String)Util.get(wareInstance, "unit.code");
			
			Collection<Instance> groupWares = Util.getCollection(wareInstance, "DTWareGroupInformation");
			if (groupWares != null) {
				Map<String, BigDecimal> quantities = new HashMap<String, BigDecimal>();
				for (Instance groupWare : groupWares) {
					SumProcedures.sumOfQuantities(groupWare, quantities, "MeasureUnitQualifierName.code", "goodsQuantity");
				}
				
				BigDecimal goodsQuantity = quantities.get(codeAdd);
				if (goodsQuantity != null && goodsQuantity.compareTo(addQuantity) != 0) {
					registerError(new StringBuilder()
					.append("Товар № ").append((Object)Util.get(wareInstance, "wareIndex")).append(". ")
					.append("Количество товара в специфической единице измерения должно быть равно количеству товара, указанного в графе 31.")
					.toString(), "quantity", "ДТ.31-1-ЕИ.13");
				}
			}
		}		
		
		// When box 41 and the specific unit use the same unit code, the two amounts must be equal.
		// The comparison uses BigDecimal, so 5.0 and 5 count as equal.
		if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "unitAmount") && !IsEmptyProcedures.isEmptyOrNull(wareInstance, "quantity")
				&& !IsEmptyProcedures.isEmptyOrNull(wareInstance, "unitAdd.code") && !IsEmptyProcedures.isEmptyOrNull(wareInstance, "unit.code")
				&& ((String)Util.get(wareInstance, "unitAdd.code")).equals(Util.get(wareInstance, "unit.code"))) {
			BigDecimal unitAmount = BigDecimal.valueOf((Double)Util.get(wareInstance, "unitAmount"));
			BigDecimal quantity = BigDecimal.valueOf((Double)Util.get(wareInstance, "quantity"));
			if (unitAmount.compareTo(quantity) != 0)
			registerError(new StringBuilder()
					.append("Товар № ").append((Object)Util.get(wareInstance, "wareIndex")).append(". ")
					.append("Количество товара в дополнительной единице измерения должно быть равно")
					.append(" количеству товара в специфической единице измерения.").toString(), "unitAmount", "ДТ.41.10");
		}
	
		if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "netWeight")) {
			// Net weight is parsed from its string form. This keeps the decimal digits as they
			// print, so comparisons with the excise and specific quantities are not affected by
			// binary fractions.
			BigDecimal netWeight = new BigDecimal(Util.get(wareInstance, "netWeight").toString());
			// For excise unit "166", a mismatch with net weight is only a note, not an error.
			if (EqualsProcedures.isEquals(wareInstance, "unitExcise.code", "166")) {
				if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "exciseQuantity")) {
					BigDecimal exciseQuantity = new BigDecimal(Util.get(wareInstance, "exciseQuantity").toString());
					if (netWeight.compareTo(exciseQuantity) != 0) {
						registerInfo("Обратите внимание, значение в поле \"Количество подакцизного товара\" не совпадает со значением в поле \"Вес нетто\" (графа 38).", "exciseQuantity", "ДТ.31-1-ЕИ.10");	
					}				
				}
			}
			if (!IsEmptyProcedures.isEmptyOrNull(wareInstance, "quantity")) {
				BigDecimal quantity = new BigDecimal(Util.get(wareInstance, "quantity").toString());						
				// A "ТПМ" quantity under unit "117" is capped at net weight in tonnes plus 100.
				// For example, 20000 kg gives 20.000000 + 100 = 120.000000, so a quantity of 130
				// is reported; the message says such a value was likely entered in kilograms.
				if (EqualsProcedures.isEquals(wareInstance, "unit.code", "117") && EqualsProcedures.isEquals(wareInstance, "unit.short", "ТПМ")) {				
					BigDecimal valueControl = netWeight.divide(new BigDecimal(1000), 6, BigDecimal.ROUND_HALF_UP);				
					valueControl = valueControl.add(new BigDecimal(100));					
					BigDecimal valueUnit = quantity.setScale(6, BigDecimal.ROUND_HALF_UP);
					valueControl = valueControl.setScale(6, BigDecimal.ROUND_HALF_UP);
					if (valueUnit.compareTo(valueControl) == 1) {
						registerError("Количество товара в специфической единице измерения для кода ТПМ (полная тонна метрическая) необходимо указать в тоннах, а не килограммах (графу 38 перевести в тонны и к полученному значению прибавить грузоподъемность машины в тоннах).", "quantity", "ДТ.31-1-ЕИ.11");
					}
				}
				// For unit "166" the specific quantity must equal the net weight exactly. This
				// check is separate from the "ТПМ" rule, and both can fire for one item.
				if (EqualsProcedures.isEquals(wareInstance, "unit.code", "166") && netWeight.compareTo(quantity) != 0) {
					registerError(new StringBuilder()
							.append("Товар № ").append((Object)Util.get(wareInstance, "wareIndex")).append(". ")
							.append("Обратите внимание, значение в поле \"Количество товара в специфической единице измерения\"")
							.append(" не совпадает со значением в поле \"Вес нетто\" (графа 38).").toString(), "quantity", "ДТ.31-1-ЕИ.11");
				}
			}	
		}									
	}
	
	/**
	 * Box 31 descriptions are checked by DTWareDescriptionControl. It receives both the inherited
	 * nameResolver() and the resolver map passed in, and its errors are added to this control's
	 * list.
	 */
	protected void validateWareDescription(Map<String, Object> nameResolver, Type declType, Instance dtWareType) {
		DTWareDescriptionControl control = new DTWareDescriptionControl();
		errors().addAll(control.validate(nameResolver(), nameResolver, declType, dtWareType));
	}
	

	/**
	 * Called only when the box 33 code is present. The item's further rules are delegated to
	 * DTSpecialRequirementsControl and its findings merged in.
	 */
	private void validateSpecialRequirements(Instance wareInstance, Map<String, Object> nameResolver, Type declType) {
		DTSpecialRequirementsControl control = new DTSpecialRequirementsControl();
		errors().addAll(control.validate(nameResolver(), nameResolver, declType, wareInstance));
	}

	/**
	 * Boxes 42, 45 and 46. Invoice and statistical costs are always required and must not be
	 * negative. Customs cost is required only when CheckSpecificPayments, given the Hibernate
	 * session stored under "SESSION", says box 45 applies to this item.
	 */
	private void validateCost(Instance wareInstance, Instance decl, Map<String, Object> nameResolver, Type declType, Date declarationDate) {
		// Графа 42. Фактурная стоимость
		if (validateRequiredField(wareInstance, "Графа 42", "ДТ.42.1", "invoiceCost")) {
			if ((Double)Util.get(wareInstance, "invoiceCost") < 0) {
				registerError("Графа 42. Фактурная стоимость должна быть больше либо равна нулю.", "invoiceCost", "ДТ.42.2");
			}
		}
		
		// Определяем, заполняется ли Графа 45 для данного товара
		if (CheckSpecificPayments.check((Session)nameResolver.get("SESSION"), wareInstance)) {
			// Графа 45. Таможенная стоимость
			if (validateRequiredField(wareInstance, "Графа 45", "ДТ.45.2", "customCost") && declarationDate != null) {
				// The allowed number of decimals follows the default currency valid on the filing
				// date. With no filing date the box 45 scale check is skipped, although the
				// required check still runs.
				int scale = CurrencyUtil.getDefaultCurrencyScale(declarationDate);
				
				if (!IsEmptyProcedures.isNumberWithScale(wareInstance, "customCost", scale)) {
					registerError(
							new StringBuilder().append("Графа 45. Таможенная стоимость должна содержать ")
							.append(scale == 0 ? "целое число." : new StringBuilder().append("не более ").append(scale).append(" знака(ов) после запятой.").toString()).toString(),
							"customCost", "ДТ.45.3");
				}
			}
		}
			
		// The warning is only raised when the item type has a customCost field at all. Under
		// procedure "ЭК" with mode 23 or 10, a filled box 45 gets a warning, not an error.
		if (Util.isAvailable(wareInstance.getType(), "customCost")) {
			Double customCost = (Double)Util.get(wareInstance, "customCost");
			// Если процедура «ЭК», таможенный режим «23» или «10» и графа 45 заполнена, то предупреждение.
			if (EqualsProcedures.isEquals(decl, "customsProcedure", "ЭК")
					&& (EqualsProcedures.isEquals(decl, "CustomsMode.code", "23") || EqualsProcedures.isEquals(decl, "CustomsMode.code", "10"))
					&& customCost != null) {
				registerWarning("Графа 45 ДТ не заполняется, если в отношении товаров не установлены таможенные пошлины и налоги, исчисляемые исходя из их таможенной стоимости.", "customCost", "ДТ.45.4");
			}
		}

		// Графа 46. Статистическая стоимость
		if (validateRequiredField(wareInstance, "Графа 46", "ДТ.46.2", "statisticCost")) {
			if ((Double)Util.get(wareInstance, "statisticCost") < 0) {
				registerError("Графа 46. Статистическая стоимость должна быть больше либо равна нулю.", "statisticCost", "ДТ.46.3");
			}
		}
	}
	
	/**
	 * Recomputes box 45 and box 46 from the invoice cost and rates and reports any difference from
	 * the entered values. Valuation method "6" takes a separate path that derives box 46 directly
	 * from the entered customs cost.
	 */
	private void validateOutlays(Instance decl, Instance ware, Date declarationDate) {
		Double customsCost = (Double)Util.get(ware, "customCost");
		Double statisticCost = (Double)Util.get(ware, "statisticCost");
		
		// Invoice cost is rounded to two decimals and rates to four. The currency ratio is read
		// without a scale, so it keeps whatever precision it is stored with.
		BigDecimal invoiceCost = Util.getBigDecimal(ware, "invoiceCost", COST_SCALE);	
		BigDecimal curUSD = Util.getBigDecimal(decl, "currencyExchangeUSD.currency", CURRENCY_SCALE);		

		BigDecimal curInvoice = Util.getBigDecimal(decl, "currencyExchange.currency", CURRENCY_SCALE);
		BigDecimal curRatio = Util.getBigDecimal(decl, "currencyRatio");
		// Для валюты по умолчанию курс и коэффициент равны 1
		if (CurrencyUtil.isDefaultCurrency((String)Util.get(decl, "currency.code"))) {
			curInvoice = BigDecimal.ONE;
			curRatio = BigDecimal.ONE;
		}
		// Метод определения стоимости не «6», и все параметры расчета не равны нулю
		if (!EqualsProcedures.isEquals(ware, "costMethod.code", "6")
				&& curRatio.compareTo(BigDecimal.ZERO) != 0
				&& curInvoice.compareTo(BigDecimal.ZERO) != 0
				&& invoiceCost.compareTo(BigDecimal.ZERO) != 0) {
			
			BigDecimal corr = Util.getBigDecimal(ware, "anotherCorrections", COST_SCALE);
			BigDecimal com45a = Util.getBigDecimal(ware, "transportationCost", COST_SCALE);
			BigDecimal com45b = Util.getBigDecimal(ware, "insuranceCost", COST_SCALE);
			BigDecimal load45 = Util.getBigDecimal(ware, "shipmentCost", COST_SCALE);
			
			// Invoice cost is converted to the default currency as cost / ratio * rate, then
			// rounded half-up to the default scale for the filing date. For example, 1000.00 / 1 *
			// 90.1234 at scale 2 gives 90123.40.
			BigDecimal customsCostOld = invoiceCost
					.divide(curRatio, MathUtil.MATH_CONTEXT)
					.multiply(curInvoice)
					.setScale(CurrencyUtil.getDefaultCurrencyScale(declarationDate), BigDecimal.ROUND_HALF_UP);
			// Таможенная стоимость без расходов
			BigDecimal div45total = customsCostOld;			
			
			
			if (customsCost != null) {
				// customCost is rounded HALF_UP to two decimals here. Its scale is checked
				// separately under box 45.
				BigDecimal cust = BigDecimal.valueOf(customsCost).setScale(COST_SCALE, BigDecimal.ROUND_HALF_UP);
				// Есть ли допы по графе 45
				if (MathUtil.isNullOrZero(com45a) && MathUtil.isNullOrZero(com45b) && MathUtil.isNullOrZero(load45) && MathUtil.isNullOrZero(corr)) {
					// Если допы отсутствуют, то сравниваем таможенную стоимость с просто перемноженной на курс стоимостью
					
					if (cust.compareTo(div45total) != 0) {
						// With no expenses, the entered customs cost must equal the bare
						// conversion. 90123.4 entered matches 90123.40, because compareTo ignores
						// trailing zeros.
						registerError(new StringBuilder()
								.append("Значение таможенной стоимости ").append(Format.cc(Double.valueOf(customsCost)))
								.append(" не соответствует значению фактурной стоимости умноженной на курс ").append((Object)Util.get(decl, "currency.alpha3"))
								.append(" на дату подачи декларации ").append(Format.cc(Double.valueOf(div45total.doubleValue())))
								.append(".").toString(), "customCost", "ДТ.45.4", Double.valueOf(div45total.doubleValue()));  //графа 45
					}						
				} else {
					// Если допы имеются, то уже сравниваем с стоимостью с учетом допов
					div45total = div45total.add(com45a).add(com45b).add(load45).add(corr);
					// With expenses, all four amounts are added to the conversion. For example,
					// 90123.40 plus 500.00 transport gives 90623.40. From here on div45total keeps
					// this sum, and the box 46 checks start from it.
					if (cust.compareTo(div45total) != 0) {
						registerError(new StringBuilder()
								.append("Значение таможенной стоимости (графа 45) с учетом расходов должно быть ")
								.append(Format.cc(Double.valueOf(div45total.doubleValue()))).append(".").toString(), "customCost", "ДТ.45.5", Double.valueOf(div45total.doubleValue()));  //графа 45	
					}						
				}
			}
			
			// расходы для расчета графы 46
			BigDecimal com46 = Util.getBigDecimal(ware, "transportation46Cost", COST_SCALE);
			// The box 46 expense amounts are read at two decimals, like the box 45 ones, and
			// anotherCorrections is shared by both boxes.
			BigDecimal com46b = Util.getBigDecimal(ware, "insurance46Cost", COST_SCALE);
			BigDecimal load46 = Util.getBigDecimal(ware, "shipment46Cost", COST_SCALE);	
			
			// таможенная стоимость для графы 46
			BigDecimal div46total = div45total;
			// При заполненной таможенной стоимости округляем до масштаба валюты по умолчанию
			if (!MathUtil.isNullOrZero(customsCost)) {
				// Only a filled, non-zero customs cost triggers the rounding to the default scale.
				// Otherwise the box 45 result is used at the scale it already has.
				div46total = div46total.setScale(CurrencyUtil.getDefaultCurrencyScale(declarationDate), BigDecimal.ROUND_HALF_UP);
			}			
			
			if (!MathUtil.isNullOrZero(curUSD) && statisticCost != null) {
				// Box 46 is checked only with a non-zero USD rate and an entered statistical cost.
				// The customs value is divided by the USD rate to two decimals; for example,
				// 90123.40 / 75.5000 ≈ 1193.69.
				div46total = MathUtil.divide(div46total, curUSD, COST_SCALE);				

				// A non-zero correction also routes to the expenses branch, because corr appears
				// in the no-expenses test for box 46 as well as for box 45.
				BigDecimal stat = BigDecimal.valueOf(statisticCost);
				// Есть ли допы по графе 46
				if (MathUtil.isNullOrZero(com46) && MathUtil.isNullOrZero(com46b) && MathUtil.isNullOrZero(load46) && MathUtil.isNullOrZero(corr)) {
					// Если допы отсутствуют, то сравниваем статистическую стоимость с просто делением на валюту таможенной стоимости
					if (stat.compareTo(div46total) != 0) {
						registerError(new StringBuilder()
								.append("Значение статистической стоимости ").append(Format.cc(Double.valueOf(statisticCost)))
								.append(" не соответствует значению ").append(Format.cc(Double.valueOf(div46total.doubleValue())))
								.append(", рассчитанному из графы 45, на дату подачи декларации.").toString(), "statisticCost", "ДТ.46.4", Double.valueOf(div46total.doubleValue())); //графа 46
					}						
				} else {
					// Without a customs cost, the box 46 expenses are first turned into invoice
					// currency (amount * ratio / rate), added to the invoice cost, and then
					// converted to the default currency and to USD. For example, 901.23 * 1 /
					// 90.1234 = 10.00, so 1010.00 * 90.1234 / 1 = 91024.634 and / 75.5 ≈ 1205.62.
					if (MathUtil.isNullOrZero(customsCost)) {
						BigDecimal outlays46 = BigDecimal.ZERO;
						
						// Переводим суммы расходов по графе 46 в валюту выставления счета по курсу валюты
						BigDecimal com1 = com46.multiply(curRatio).divide(curInvoice, COST_SCALE, BigDecimal.ROUND_HALF_UP);
						outlays46 = outlays46.add(com1);
						com1 = com46b.multiply(curRatio).divide(curInvoice, COST_SCALE, BigDecimal.ROUND_HALF_UP);
						outlays46 = outlays46.add(com1);
						com1 = load46.multiply(curRatio).divide(curInvoice, COST_SCALE, BigDecimal.ROUND_HALF_UP);
						outlays46 = outlays46.add(com1);
						
						// Суммируем фактурную стоимость в валюте и допы
						div46total = outlays46.add(invoiceCost);						
						// Переводим в валюту по умолчанию по курсу валюты выставления счета
						div46total = MathUtil.divideAsIs(div46total.multiply(curInvoice), curRatio);
						// Переводим в доллары по курсу доллара					
						div46total = MathUtil.divide(div46total, curUSD, COST_SCALE);	
						
					} else {
						// Суммируем расходы
						div46total = com46.add(com46b).add(load46).add(customsCostOld)
								.setScale(CurrencyUtil.getDefaultCurrencyScale(declarationDate), BigDecimal.ROUND_HALF_UP)
								.add(corr)
								.setScale(CurrencyUtil.getDefaultCurrencyScale(declarationDate), BigDecimal.ROUND_HALF_UP)
								.divide(curUSD, COST_SCALE, BigDecimal.ROUND_HALF_UP);
					}				
					// Both branches end in the same comparison, which reports the expected box 46
					// value alongside the error.
					if (stat.compareTo(div46total) != 0) {
						registerError(new StringBuilder()
								.append("Значение статистической стоимости (графа 46) с учетом расходов должно быть ").append(Format.cc(Double.valueOf(div46total.doubleValue())))
								.append(".").toString(), "statisticCost", "ДТ.46.5", Double.valueOf(div46total.doubleValue())); //графа 46
					}						
				}
			}			
		} else if (EqualsProcedures.isEquals(ware, "costMethod.code", "6")
				&& customsCost != null
				&& !MathUtil.isNullOrZero(curUSD) && statisticCost != null
		) {
			// Method "6". Box 46 must equal the entered customs cost, rounded to the default scale
			// and divided by the USD rate half-up to two decimals. For example, 75500.00 / 75.5000
			// gives 1000.00. This path needs a customs cost, a non-zero USD rate and a statistical
			// cost.
			BigDecimal div46total = BigDecimal.valueOf(customsCost)
					.setScale(CurrencyUtil.getDefaultCurrencyScale(declarationDate), BigDecimal.ROUND_HALF_UP)
					.divide(curUSD, COST_SCALE, BigDecimal.ROUND_HALF_UP); 			
			BigDecimal stat = BigDecimal.valueOf(statisticCost);			
			
			// сравниваем с разделенной на курс доллара таможенной стоимостью
			if (stat.compareTo(div46total) != 0) {
				registerError(new StringBuilder()
						.append("Значение статистической стоимости ").append(Format.cc(Double.valueOf(statisticCost)))
						.append(" не соответствует значению ").append(Format.cc(Double.valueOf(div46total.doubleValue())))
						.append(", рассчитанному из графы 45, на дату подачи декларации.").toString(), "statisticCost", "ДТ.46.6", Double.valueOf(div46total.doubleValue())); //графа 46
			}
		}
	}
	
	/**
	 * Box 36 has four preferences, in the order fees, duty, excise and VAT, stored as privilege1
	 * to privilege4. Nothing is checked unless the item type has at least one of these fields.
	 */
	protected void validatePrivileges(Instance wareInstance, Map<String, Object> nameResolver, Type declaration, Instance decl, Date date) {
		if (Util.isAvailable(wareInstance.getType(), "privilege1.code")
				|| Util.isAvailable(wareInstance.getType(), "privilege2.code")
				|| Util.isAvailable(wareInstance.getType(), "privilege3.code")
				|| Util.isAvailable(wareInstance.getType(), "privilege4.code")) {

			String[] privilegesNames = new String[] { "оформлению", "пошлине", "акцизу", "НДС" };

			// For the four listed declaration types, when the declaration's customs cost is at
			// most 200 EUR, each preference must hold a fixed value. The method then returns, so
			// the format, classifier and "ВТ" checks below are skipped.
			if ((Util.instanceOf(decl, "DTIm40") || Util.instanceOf(decl, "DTIm53")
					|| Util.instanceOf(decl, "DTEDIm40") || Util.instanceOf(decl, "DTEDIm53"))
					&& isCustomCostLess200((Double) Util.get(decl, "customCost"), (Double) Util.get(decl, "currencyExchangeEUROnDeclDate.currency"))) {
				String[] defaultPrivileges = new String[] { "НС", "--", "-", "--" };
				for (int i = 0; i < defaultPrivileges.length; i++) {
					if (!Util.isEquals(wareInstance, "privilege" + (i + 1) + ".code", defaultPrivileges[i])) {
						registerError(new StringBuilder().append("Графа 36 Преференция по ").append(privilegesNames[i]).append(" должна содержать значение \"").append(defaultPrivileges[i]).append("\".").toString(), "privilege" + (i + 1) + ".code", "ДТ.36.8");
					} else if (i == 0) {
						if (!EqualsProcedures.isExistsAtLeastOneValueInSet(wareInstance, "PrDocumentModeCode.code", "DTPresentedDocument", new String[] { "07011" })) {
							registerInfo("Графа 36. Указана преференция \"НС\" по оформлению. Проверьте, возможно, в графе 44 необходимо указать документ с кодом 07011.", "privilege1.code", "ДТ.36.3");
						}
					}
				}
				
				return;
			}
			
			String[] privileges = new String[] {
					(String) Util.get(wareInstance, "privilege1.code"),
					(String) Util.get(wareInstance, "privilege2.code"),
					(String) Util.get(wareInstance, "privilege3.code"),
					(String) Util.get(wareInstance, "privilege4.code") };

			// Значения по умолчанию
			String[] defaultPrivileges = new String[] { "ОО", "ОО", "-", "ОО" };
			for (int i = 0; i < privileges.length; i++) {

				// The third preference (excise, index 2) needs at least one character and the
				// other three need at least two. A null value is reported with the same error.
				if (privileges[i] == null || privileges[i].length() < (i == 2 ? 1 : 2)) {
					registerError(new StringBuilder()
							.append("Графа 36. Преференция по ").append(privilegesNames[i])
							.append(" должна содержать ")
							.append(i == 2 ? "1 символ из классификатора либо -." : "2 символа из классификатора либо --.").toString(),
							"privilege" + (i + 1) + ".code", "ДТ.36.1");
				} else {
					// The dash placeholders "-" and "--" skip the classifier. Any other value must
					// be valid in the preference classifier for its position on the given date.
					if (!privileges[i].equals(i == 2 ? "-" : "--")
							&& !ClassifierProcedures.isValidCodeInPrivilegeClassifier(nameResolver, wareInstance, declaration, "privilege" + (i + 1) + ".code", (i + 1), date)) {					
						registerError(new StringBuilder()
								.append("Графа 36. Преференция по ").append(privilegesNames[i])
								.append(" должна соответствовать классификатору либо содержать ")
								.append(i == 2 ? "-." : "--.").toString(),
								"privilege" + ((i + 1)) + ".code", "ДТ.36.2");
					} else if (!privileges[i].equals(defaultPrivileges[i])
							&& !EqualsProcedures.isExistsAtLeastOneValueInSet(wareInstance, "PrDocumentModeCode.code", "DTPresentedDocument", new String[] { "07011" })) {
						registerInfo(new StringBuilder()
								.append("Графа 36. Указана преференция \"").append(privileges[i])
								.append("\" по ").append(privilegesNames[i])
								.append(". Проверьте, возможно, в графе 44 необходимо указать документ с кодом 07011.").toString(),
								"privilege" + (i + 1) + ".code", "ДТ.36.3");
					}
				}
			}	

			// общие проверки
			// 1. Указание преференции ВТ
			if ("ВТ".equals(Util.get(wareInstance, "privilege2.code"))) {
				// Duty preference "ВТ" is allowed only with origin country VN (box 34) and
				// dispatch country VN (box 15). Each mismatch is reported separately.
				if (!"VN".equals(Util.get(wareInstance, "country.alpha2"))) {//* графа 34 должна быть = VN
					registerError("Графа 36. Преференция по пошлине не может быть \"ВТ\", так как код страны происхождения (№34) не равен \"VN\" (\"ВЬЕТНАМ\").", "privilege2.code", "ДТ.36.4");
				}
				
				if (!"VN".equals(Util.get(decl, "DispatchCountry.alpha2"))) {//* графа 15 должна быть = VN
					registerError("Графа 36. Преференция по пошлине не может быть \"ВТ\", так как код страны отправления (№15) не равен \"VN\" (\"ВЬЕТНАМ\").", "privilege2.code", "ДТ.36.5");
				}
				
				// Проверяем код торгующей страны (№11) на соответствие офшорам
				Instance country = (Instance) ClassifierProcedures.getValidCountryTariffClassifier(nameResolver, decl, declaration, "TradeCountry.alpha2", "047", date);				
				if (country != null) {					
					registerError("Графа 36. Преференция по пошлине не может быть \"ВТ\", так как торгующая страна (№11) является оффшором.", "privilege2.code", "ДТ.36.6");
				}
				registerInfo("Графа 36. Обратите внимание: преференция по пошлине \"ВТ\" не может быть указана для товаров, которые включены в перечень товаров в соответствии с п. 1 Решения КЕЭК № 36 от 19.04.2016 и на которые не распространяется преференциальный тарифный режим, установленный Соглашением о свободной торговле между ЕАЭС и его государствами-членами, с одной стороны, и Социалистической Республикой Вьетнам, с другой стороны, от 29.05.2015.", "privilege2.code", "ДТ.36.7");
			}									
		}
	}
	
	/**
	 * Box 40 is delegated to DTPrecedingDocumentsControl, and its errors are appended.
	 */
	private void validatePrecedingDocumentsPart(Instance wareInstance, Map<String, Object> nameResolver, Type declType) {
		DTPrecedingDocumentsControl control = new DTPrecedingDocumentsControl();
		errors().addAll(control.validate(nameResolver(), nameResolver, declType, wareInstance));
	}

	/**
	 * Box 44 documents are delegated to DTPresentedDocumentsControl, and its errors are appended.
	 */
	private void validatePresentedDocumentsPart(Instance wareInstance, Map<String, Object> nameResolver, Type declType) {
		DTPresentedDocumentsControl control = new DTPresentedDocumentsControl();
		errors().addAll(control.validate(nameResolver(), nameResolver, declType, wareInstance));
	}

	/**
	 * The processing description under box 44 is delegated to DTWareProcessingControl.
	 */
	protected void validateProcessingWareDescriptionPart(Instance wareInstance, Map<String, Object> nameResolver, Type declType) {
		DTWareProcessingControl control = new DTWareProcessingControl();
		errors().addAll(control.validate(nameResolver(), nameResolver, declType, wareInstance));
	}
	
	/**
	 * Boxes 47 and 48 are delegated to DTPaymentsControl. This runs last, after all cost checks.
	 */
	private void validatePaymentsPart(Instance wareInstance, Map<String, Object> nameResolver, Type declType) {
		DTPaymentsControl control = new DTPaymentsControl();
		errors().addAll(control.validate(nameResolver(), nameResolver, declType, wareInstance));
	}
	
	/**
	 * True when the customs cost, converted at the euro rate, is at most 200. Cost is rounded to
	 * two places and the rate to four, and the quotient is rounded half-up to two places. For
	 * example, 30000.00 / 150.0000 = 200.00 is true, while 30001.00 gives 200.01 and is false. A
	 * null cost, or a null or zero rate, gives false.
	 */
	private boolean isCustomCostLess200(Double customCost, Double curEUR) {
		
		if (!MathUtil.isNullOrZero(curEUR) && customCost != null) {
			BigDecimal d_curEUR = BigDecimal.valueOf(curEUR).setScale(CURRENCY_SCALE, BigDecimal.ROUND_HALF_UP);			
			BigDecimal res = BigDecimal.valueOf(customCost.doubleValue()).setScale(COST_SCALE, BigDecimal.ROUND_HALF_UP).divide(d_curEUR, COST_SCALE, BigDecimal.ROUND_HALF_UP);
			
			if(res.compareTo(new BigDecimal("200")) <= 0) {
				return true;								
			}
		}		
		return false;
	}
	
}
