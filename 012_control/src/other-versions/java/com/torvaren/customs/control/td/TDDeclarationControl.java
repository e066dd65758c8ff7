/*
 * Checks one declaration Instance against a fixed sequence of rules and collects the findings in
 * the list inherited from AbstractControl. validate runs validateDeclarationPart and then returns
 * errors(), so every registerError and registerWarning made during the run ends up in the returned
 * list. Transport, filler, carrier, guarantee, per-ware and reload checks are handed to separate
 * control classes, and their results are appended to the same list. The wares and reload loops
 * open a named section and set each item's index before validating it, then close the section in a
 * finally block. Messages come out in the order the checks run.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.configurator.Instance;
import org.configurator.Type;

public class TDDeclarationControl extends AbstractControl {
	private final static int WEIGHT_SCALE = 6;
	/**
	 * Number of decimal places both sides of a cost comparison are rounded to, using HALF_UP. For
	 * example, 100.004 and 100.001 both become 100.00 and so count as equal.
	 */
	private final static int COST_SCALE = 2;
	private final static int CURRENCY_SCALE = 4;
	
	@Override
	public List<ControlError> validate(
			Map<String, Object> context, 
			Type type, 
			Instance decl) {
		
		// Fills the inherited error list as a side effect; the return value is the list itself.
		validateDeclarationPart(
				decl, 
				context, 
				type);
		
		return errors();
	}

	private void validateDeclarationPart(
			Instance decl, 
			Map<String, Object> context, 
			Type type) {
	
		
		// The declaration date is read once here. It is reused for the border office check, the
		// currency quantity lookup, the currency classifier lookup and the exchange-rate lookup.
		Date declDate = (Date) Util.get(decl, "declarationDate");

		// 3. Направление перемещения
		if (validateRequiredField(decl, "", "ТД.0.1", "Movement.code")) {
			// The classifier check runs only if the required-field check passed, so a missing
			// movement code gives only the ТД.0.1 error.
			validateClassifierCodeField(context, type, null, decl, "", "ТД.0.2", "Movement");
		}
		
		// 4. Орган (структурное подразделение) пограничного поста
		validateCommonBorderCustomsFields(context, type, declDate, decl, "", "ТД.0.3",	"customsOffice", (short)1);

		// 5. Подраздел 2 графы 1
		if (!decl.getName().contains("Mpo")
				&& !IsEmptyProcedures.isEmptyOrNull(decl, "customsModeCodeMPO")
				&& !"ФЛ".equals(Util.get(decl, "customsModeCodeMPO"))) {
			// The check is skipped when the instance name contains "Mpo". Otherwise the field must
			// be empty or exactly "ФЛ".
			registerError(
					"Подраздел 2 графы 1 должен быть не заполнен или содержать значение \"ФЛ\".",
					"customsModeCodeMPO",
					"ТД.1.1");
		}
		
		// 6. Признак электронного документа
		if (!Util.instanceOf(decl, "TDImEPI") && !Util.instanceOf(decl, "TDTrEPI") && !Util.instanceOf(decl, "TDTrNoTsEPI")) {
			// The check is skipped for instances of the three EPI types. For all others, an empty
			// value or any value other than the two allowed codes is an error.
			if (IsEmptyProcedures.isEmptyOrNull(decl, "ElectronicDocumentSign")
				|| (!"ЭД".equals(Util.get(decl, "ElectronicDocumentSign")) && !"ОО".equals(Util.get(decl, "ElectronicDocumentSign")))) {
			
				registerError(
					"Элемент должен содержать значение \"ЭД\", если ТД формируется в виде электронного документа, в остальных случаях \"ОО\".",
					"ElectronicDocumentSign",
					"КДТ.1.2");
			}
		}
		
		// ПРОВЕРКИ ГРАФА 2 
		
		// 7.  Графа 2)  Физическое лицо   
		//     Графа 2) "Физическое лицо" Реквизит «Номер документа»
		if (IsEmptyProcedures.isEmptyOrNull(decl, "sender.name")) {
			// An empty sender name means graph 2 is filled as an individual, so the identity
			// document number and document type code are checked instead.
			validatePasportNumber(decl, "Графа 2 (Физическое лицо)", "ТД.2.1", "senderIdCard.number", "senderIdentityCard.code");
		}

		// 8. Реквизит «Почтовый индекс» Графа 2) "Физическое лицо"
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "senderIdCard.postalCode")
			&& !validatePostalCode(decl, "senderIdCard.postalCode")) {
			// The postal code is checked only when present. validatePostalCode reads the value
			// directly and expects it to be non-null.
			registerError(
					"Графа 2 (Физическое лицо). Поле \"Почтовый индекс\" содержит недопустимые символы.", 
					"senderIdCard.postalCode", 
					"ТД.2-ФЛ.5");
		}
		
		// 9. Реквизит «Почтовый индекс» Графа 2) "Грузоотправитель"
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "sender.postalCode")
				&& !validatePostalCode(decl, "sender.postalCode")) {
			registerError(
					"Графа 2. Поле \"Почтовый индекс\" содержит недопустимые символы.", 
					"sender.postalCode", 
					"ТД.2.5");
		}
		
		// 10. Реквизит «Почтовый индекс» Графа 2) "Обособленное подразделение"
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "senderBranch.postalCode")
				&& !validatePostalCode(decl, "senderBranch.postalCode")) {
			registerError(
					"Графа 2 (Обособленное подразделение). Поле \"Почтовый индекс\" содержит недопустимые символы.", 
					"senderBranch.postalCode", 
					"ТД.2-ОП.5");
		}
		
		// ПРОВЕРКИ ГРАФА 5. Количество товаров
		
		int waresCount = Util.getCollectionSize(decl, "wares");
		
		// A declaration with no wares is reported against wareAmount, not against the wares
		// collection.
		if (waresCount==0) {
			registerError(
					"Графа 5. Декларация должна содержать не менее одного товара.", 
					"wareAmount", 
					"ТД.5.1");
		}
		
		
		// 11. Графа  6
		if (validateRequiredField(decl, "Графа 6", "ТД.6.1", "placeCount")) {
			// Adds up the integer package quantity of every ware.
			BigDecimal pakageQuantitySum = SumProcedures.getSumOfIntegerFieldsInSet(decl, "wares", "pakageQuantity");

			// placeCount is present here because validateRequiredField returned true, and it is
			// expected to hold an Integer.
			BigDecimal placeCount = new BigDecimal(((Integer) Util.get(decl, "placeCount")).intValue());

			// A sum larger than placeCount is an error and a smaller one is only a warning. With
			// placeCount 10, a sum of 12 raises ТД.6.2 with 12 as the suggested value, and a sum
			// of 8 raises ТД.6.3.
			if (pakageQuantitySum.compareTo(placeCount) > 0) {
				registerError(
						"Количество мест (Графа 6) ( = " + Format.c(placeCount) +") должно быть не меньше, чем сумма грузовых мест в товарах (графа 31) ( = " + Format.c(pakageQuantitySum) + ").",
						"placeCount",
						"ТД.6.2", Integer.valueOf(pakageQuantitySum.intValue()));
			} else if (pakageQuantitySum.compareTo(placeCount) != 0) {
				registerWarning(
						"Количество мест (Графа 6) ( = " + Format.c(placeCount) +") не равно сумме грузовых мест в товарах ( = " + Format.c(pakageQuantitySum) + ").",
						"placeCount",
						"ТД.6.3", Integer.valueOf(pakageQuantitySum.intValue()));
			}
		}
		
		// ГРАФА 8. Получатель
		
		if (IsEmptyProcedures.isEmptyOrNull(decl, "recipient.name")) {
			validatePasportNumber(decl, "Графа 8 (Физическое лицо)", "ТД.8.1", "recipientIdCard.number", "recipientIdentityCard.code");
		}
		
		// 12. Реквизит «Почтовый индекс» Графа 8) "Физическое лицо"
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "recipientIdCard.postalCode")
			&& !validatePostalCode(decl, "recipientIdCard.postalCode")) {
			registerError(
					"Графа 8 (Физическое лицо). Поле \"Почтовый индекс\" содержит недопустимые символы.", 
					"recipientIdCard.postalCode", 
					"ТД.8-ФЛ.5");
		}
		
		// 13. Реквизит «Почтовый индекс» Графа 8) "Получатель"
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "recipient.postalCode")
			&& !validatePostalCode(decl, "recipient.postalCode")) {
			registerError(
					"Графа 8. Поле \"Почтовый индекс\" содержит недопустимые символы.", 
					"recipient.postalCode", 
					"ТД.8.5");
		}					
				
		// 14. Реквизит «Почтовый индекс» Графа 8) "Обособленное подразделение"
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "recipientBranch.postalCode")
			&& !validatePostalCode(decl, "recipientBranch.postalCode")) {
			registerError(
					"Графа 8 (Обособленное подразделение). Поле \"Почтовый индекс\" содержит недопустимые символы.", 
					"recipientBranch.postalCode", 
					"ТД.8-ОП.5");
		}
		
		
		// 11. Графа  12
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "customCost")) {

			// The per-ware customs costs are summed and rounded to two places, so they compare
			// with the header total at the same scale.
			BigDecimal customCostSum = SumProcedures.getSumOfDoubleFieldsInSet(decl, "wares", "customCost").setScale(COST_SCALE, RoundingMode.HALF_UP);
			Double customCost = (Double) Util.get(decl, "customCost");
			// Any mismatch after rounding is an error, and the computed sum is passed as the
			// suggested value.
			if (customCost==null
					|| customCostSum.compareTo(new BigDecimal(customCost).setScale(COST_SCALE, RoundingMode.HALF_UP)) != 0) {
				registerError(
						"Значение общей таможенной стоимости ( = " + Format.cc(customCost) +") не равно значению суммы таможенных стоимостей по каждому товару ( = " + Format.cc(Double.valueOf(customCostSum.doubleValue())) + ").",
						"customCost",
						"ТД.12.2", Double.valueOf(customCostSum.doubleValue()));
			}
		}
		
		// 15. ГРАФА 15. Страна отправления/экспорта
		validateRequiredFields(
				decl, "Графа 15", "ТД.15.1",
				"DispatchCountry.alpha2",
				"DispatchCountry.short"
				);
		
		// The country is checked against the classifier even when the required-field check above
		// has already failed.
		validateCountryFields(
				context,
				type,
				null,
				decl, 
				"Графа 15", "ТД.15.2",
				"DispatchCountry");
		
		
		// 16. ГРАФА 17. Страна назначения/импорта
		validateRequiredFields(
				decl, "Графа 17", "ТД.17.1",
				"DestinationCountry.alpha2",
				"DestinationCountry.short"
				);
		
		validateCountryFields(
				context,
				type,
				null,
				decl, 
				"Графа 17", "ТД.17.2",
				"DestinationCountry");
		
		
		// 17. Сведения о транспорте
		validateTransportPart(decl, context, type);
		
		
		// 18. Графа 22
		validateRequiredFields(
				decl, "Графа 22", "ТД.22.1",
				"currency.alpha3"
		);
		
		validateCurrencyFields(
				context, 
				type, 
				null,
				decl, 
				"Графа 22", "ТД.22.2",
				"currency");
		
		// 19. Графа 22
		if (validateRequiredField(decl, "Графа 22", "ТД.22.3","totalCost")) {
			// The invoice costs of all wares are summed and rounded the same way as the customs
			// cost, then compared with totalCost.
			BigDecimal invoiceCostSum = SumProcedures.getSumOfDoubleFieldsInSet(decl, "wares", "invoiceCost").setScale(COST_SCALE, RoundingMode.HALF_UP);
			Double totalCost = (Double) Util.get(decl, "totalCost");
			if (totalCost == null 
					|| invoiceCostSum.compareTo(new BigDecimal(totalCost).setScale(COST_SCALE, RoundingMode.HALF_UP)) != 0) {
				registerError(
						"Графа 22 \"Валюта и общая сумма по счету\". Значение общей фактурной стоимости ( = " + Format.cc(totalCost) +") не равно значению суммы фактурных стоимостей по каждому товару ( = " + Format.cc(Double.valueOf(invoiceCostSum.doubleValue())) + ").",
						"totalCost",
						"ТД.22.4", Double.valueOf(invoiceCostSum.doubleValue()));
			}
		}
		
		// 20. Графа 23
		if (IsEmptyProcedures.isEmptyOrNull(decl, "currencyRatio")
				|| ((Integer)Util.get(decl, "currencyRatio")).intValue() <= 0) {
			// A missing or non-positive currency quantity is only a warning, and the comparison
			// with the official quantity is then skipped.
			registerWarning(
					"Графа 23. Поле \"Количество валюты\" должно быть заполнено для расчета платежей и принимать значение больше 0.",
					"currencyRatio",
					"ТД.23.1");
		} else {
			if (!IsEmptyProcedures.isEmptyOrNull(decl, "currency.alpha3")) {
				String currencyCode = (String)Util.get(decl, "currency.alpha3");
				Integer currencyQuantity = (Integer)Util.get(decl, "currencyRatio");
				// Looks up how many currency units the official rate is quoted for on the
				// declaration date. For example, if the declaration says 1 but the lookup gives
				// 100, warning ТД.23.2 is raised with 100 as the suggested value.
				int exchangeQuantity = CurrencyUtil.getCurrencyExchangeQuantityByAlphaCode(currencyCode, declDate);
				if(exchangeQuantity!=currencyQuantity){
					
					registerWarning(
							"Графа 23. Для валюты с кодом " + currencyCode + " значение поля \"Количество валюты\" равно " + Format.c(currencyQuantity) + ". НБ РБ указывает курс для данной валюты в количестве " + Format.c(Integer.valueOf(exchangeQuantity)) + " ед.",
							"currencyRatio",
							"ТД.23.2", exchangeQuantity);
				}
			}
		}
		
		if (IsEmptyProcedures.isEmptyOrNull(decl, "currencyExchange.currency")) {
			// A missing exchange rate is a warning. When a rate is present, the checks below test
			// whether the rate directory has an entry for that currency.
			registerWarning(
					"Графа 23. Поле \"Курс валюты\" должно быть заполнено для расчета платежей.",
					"currencyExchange.currency",
					"ТД.23.3");
		} else {
			// Resolves the currency classifier entry from currency.alpha3 as of the declaration
			// date. If no entry is found, no rate warning is raised.
			Instance currency = ClassifierProcedures.getCurrencyClassifierByAlpha3(
					context, 
					decl, 
					type, 
					"currency.alpha3",
					declDate);
			if (currency != null) {
				// The rate is looked up by the classifier's own code, not by the alpha-3 code. A
				// null result means the directory has no rate for that date.
				Object exchangeRate = ClassifierProcedures.getCurrencyExchangeRateOnDate(
						context,
						type, 
						declDate,
						(String)Util.get(currency, "code"));
				if (exchangeRate == null) {
					registerWarning(
							"Не заполнен курс " + Format.c((Object)Util.get(decl, "currency.alpha3")) + " в справочнике курсов валют на дату cоставления ТД.",
							"currencyExchange.currency",
							"ТД.23.4");
				}
			}
		}
		
		// 21. Товары
		validateWares(decl, context, type);
		
		// 22. Графа 50
		if (EqualsProcedures.isExistsAtLeastOneValueInSet(decl, "measure.code", "TDGuarantee", new String[] {"07"})) {
			// Guarantee measure code "07" takes priority over "08", because the "08" branch is
			// reached only when no guarantee has "07".
			if (EqualsProcedures.isEquals(decl, "declarantOrgRegCountryCode.alpha2", "BY")) { // резидент РБ
				validateRequiredField(
							decl, 
							"Графа 50 \"Принципал\"",
							"ТД.50.37",
							"declarant.code");
			}
		} else if (EqualsProcedures.isExistsAtLeastOneValueInSet(decl, "measure.code", "TDGuarantee", new String[] {"08"})) {
			// With code "08", an empty registration country is handled like a resident, so only
			// declarant.code is required.
			if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantOrgRegCountryCode.alpha2")
				|| EqualsProcedures.isEquals(decl, "declarantOrgRegCountryCode.alpha2", "BY")) { // резидент РБ
				validateRequiredField(
						decl, 
						"Графа 50 \"Принципал\"",
						"ТД.50.38",
						"declarant.code");
			} else {
				if (validateRequiredField(
						decl, 
						"Графа 50 \"Принципал\"",
						"ТД.50.39",
						"declarantForeign.uniqueNumber")) {
					
					String uniqueNumber = (String)Util.get(decl,  "declarantForeign.uniqueNumber");
					// The length is measured after trimming. For example, " 12345678 " has length
					// 8 and raises ТД.50.40, while 10 to 12 characters pass.
					if (uniqueNumber.trim().length() < 10 || uniqueNumber.trim().length() > 12) {
						registerError(
								"Графа 50 \"Принципал\". Поле \"Уникальный номер\" должно содержать от 10 до 12 символов.",
								"declarantForeign.uniqueNumber",
								"ТД.50.40");
					}
				}
			}							
			
		}
		
		// 23. Соответствие декларанта лицу, представляющему декларацию
		if (IsEmptyProcedures.isEmptyOrNull(decl, "fillerContractNumber")) {
			// Runs only when no filler contract number is given. The declarant code must then
			// match the value derived from the HttpServletRequest stored under "REQUEST" in the
			// context.
			String unp = (String)Util.get(decl, "declarant.code");
			
			// A missing declarant code is treated the same as a mismatch and gives only a warning.
			if (unp==null 
					|| !Util.equalsUUIDvsString((HttpServletRequest)context.get("REQUEST"), unp)) {
				registerWarning(
						"Несоответствие лица представляющего декларацию, с лицом, указанным в качестве декларанта таможенной процедуры таможенного транзита, либо являющимся таможенным представителем и (или) ассоциацией международных автомобильных перевозчиков.",
						"declarant.code",
						"ТД.50.41");
			}
		}
		
		
		// 24. Графа 50 "Принципал"
		if (IsEmptyProcedures.isEmptyOrNull(decl, "declarant.name")) {
			// An empty declarant name means the principal is an individual, so the identity
			// document fields are checked instead.
			validatePasportNumber(decl, "Графа 50 \"Принципал\" (физическое лицо)", "ТД.50.36", "declarantIdCard.number", "declarantIdentityCard.code");
		}
		
		// 25. Реквизит «Почтовый индекс» Графа 50) "Физическое лицо"
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.postalCode")
			&& !validatePostalCode(decl, "declarantIdCard.postalCode")) {
			registerError(
					"Графа 50 \"Принципал\" (физическое лицо) . Поле \"Почтовый индекс\" содержит недопустимые символы.", 
					"declarantIdCard.postalCode", 
					"ТД.50-ФЛ.36");
		}
		
		// 26. Реквизит «Почтовый индекс» Графа 50) "Принципал"
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarant.postalCode")
			&& !validatePostalCode(decl, "declarant.postalCode")) {
			registerError(
					"Графа 50 \"Принципал\"  . Поле \"Почтовый индекс\" содержит недопустимые символы.", 
					"declarant.postalCode", 
					"ТД.50.36");
		}
		
		// 27. Реквизит «Почтовый индекс» Графа 50) "Обособленное подразделение"
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarantBranch.postalCode")
			&& !validatePostalCode(decl, "declarantBranch.postalCode")) {
			registerError(
					"Графа 50 \"Принципал\" (Обособленное подразделение) . Поле \"Почтовый индекс\" содержит недопустимые символы.", 
					"declarantBranch.postalCode", 
					"ТД.50-ОП.36");
		}

		// Заполняющий 
		validateFilledPerson(decl, context, type);
		
		// 28. Сведения о перевозчике
		validateCarrier(decl, context, type);
		
		// 29. Сведения о гарантиях
		validateGuaranteePart(decl, context, type);
		
		// 30. Графа 53. Таможенные учреждения назначения
		validateDeliveryCustoms(decl, context, type);
		
		
		// 31. Совпадение таможенного органа назначения (графа D) с кодом из графы 53
		if (!IsEmptyProcedures.isEmptyOrNull(decl, "destinationCustomsOffice.code")
				&& !IsEmptyProcedures.isEmptyOrNull(decl, "deliveryCustomsOffice.code")) {
			// Compared only when both codes are present, so an empty field in either graph gives
			// no warning here.
			if (!Util.get(decl, "destinationCustomsOffice.code").equals(Util.get(decl, "deliveryCustomsOffice.code"))) {
				registerWarning(
						"Обратите внимание! Графа D. \"Таможенный орган назначения\" " + Util.get(decl, "destinationCustomsOffice.code") + " не совпадает с кодом ПТО " + Util.get(decl, "deliveryCustomsOffice.code") + " из графы 53 \"Таможенные учреждения назначения\".",
						"destinationCustomsOffice.code",
						"ТД.D.1"
				);
			}
		}
		
		// 32. Перегруз
		validateReload(decl, context, type);
		
		if (Util.get(decl, "sealNumber") != null) {
			try{
				String sealsNumberString = ((String) Util.get(decl, "sealNumber")).replaceAll(" ", "");

				String[] numbers = sealsNumberString.split(",");
			} catch (Exception e) {
				registerError(
						"Номера пломб должны быть внесены через \",\".",
						"sealNumber",
						"");
			}
		}
	}

	private void validateTransportPart(Instance decl, Map<String, Object> context, Type type) {
		// Each delegating method creates a new sub-control and appends its results to this
		// control's list, so the sub-control keeps no state between declarations.
		errors().addAll(new TDTransportControl().validate(context, type, decl));
	}
	
	private void validateFilledPerson(Instance decl, Map<String, Object> context, Type type) {
		errors().addAll(new TDFilledPersonControl().validate(context, type, decl));
	}
	private void validateCarrier(Instance decl, Map<String, Object> context, Type type) {
		errors().addAll(new TDCarrierControl().validate(context, type, decl));
	}
	
	private void validateGuaranteePart(Instance decl, Map<String, Object> context, Type type) {
		errors().addAll(new TDGuaranteeControl().validate(context, type, decl));
	}
	
	private void validateDeliveryCustoms(Instance decl, Map<String, Object> context, Type type) {
		
		// All four office and country fields are required, and the classifier and country checks
		// below run whatever the result.
		validateRequiredFields(
				decl, "Графа 53 \"Таможенные учреждения назначения\"", "ТД.53.1",
				"deliveryCustomsOffice.code",
				"deliveryCustomsOffice.name",
				"deliveryCustomsCountry.code",
				"deliveryCustomsCountry.alpha2"			
		);
		
		validateClassifierCodeField(context, type, null, decl, "Графа 53 \"Таможенные учреждения назначения\"", "ТД.53.2", "deliveryCustomsOffice");
		
		validateCountryFields(context, type, null, decl, "Графа 53 \"Таможенные учреждения назначения\"", "ТД.53.3", "deliveryCustomsCountry");
	}
	
	private void validateWares(Instance decl, Map<String, Object> context, Type type) {
		// A null wares collection skips the per-ware checks without opening a section. An empty
		// collection is reported earlier as ТД.5.1.
		Collection<Instance> wares = (Collection<Instance>) Util.get(decl, "wares");

		if (wares != null) {
			// The section label and index are set so that messages raised inside are attributed to
			// a particular ware.
			beginSection("wares", "Товар № ");

			try {
				for (Instance ware : wares) {
					// The index is taken from the ware's own wareIndex field, not from its
					// position in the collection. Format.c turns it into text, and Integer.valueOf
					// parses that text.
					Integer wareIndex = Integer.valueOf(Format.c((Object)Util.get(ware, "wareIndex")));
					setIndexForSection("wares", wareIndex);
					validateWarePart(ware, context, type);
				}
			} finally {
				// Closing the section in finally ensures a failure while parsing or validating one
				// ware does not leave the section open for later checks.
				endSection("wares");
			}
		}
	}
	
	private void validateReload(Instance decl, Map<String, Object> context, Type type) {
		Collection<Instance> reload = (Collection<Instance>) Util.get(decl, "TDReloadTransport");

		if (reload != null) {
			// Works like validateWares, but for reload entries, which are indexed by their
			// sortIndex field.
			beginSection("TDReloadTransport", "Перегрузка № ");

			try {
				for (Instance rel : reload) {
					Integer relIndex = Integer.valueOf(Format.c((Object)Util.get(rel, "sortIndex")));
					if(relIndex == null)
						relIndex = 0;
					setIndexForSection("TDReloadTransport", relIndex);
					validateReloadTransport(rel, context, type);
				}
			} finally {
				// Closed in finally so a failure in one entry does not leave the section open.
				endSection("TDReloadTransport");
			}
		}
	}
	
	private void validateReloadTransport(Instance reload, Map<String, Object> context, Type type) {
		// Unlike the header-level delegates, this one also passes nameResolver(), and it is called
		// while the reload section is open and indexed.
		errors().addAll(new TDReloadControl().validate(nameResolver(), context, type, reload));
	}
	
	private void validateWarePart(Instance ware, Map<String, Object> context, Type type) {
		// Also passes nameResolver(), and is called while the wares section is open with the
		// current ware's index.
		errors().addAll(new TDWareControl().validate(nameResolver(), context, type, ware));
	}
	
	// Допустимы только латинские буквы, цифры и '-'
	private boolean validatePostalCode(Instance decl, String postalCodeFieldName) {

		// The value must be non-null; every caller checks that it is not empty before calling.
		String postalCode = (String)Util.get(decl, postalCodeFieldName);
		// Returns false at the first character outside the allowed set. For example, "AB-12"
		// passes, while "220 030" fails on the space and a Cyrillic letter also fails. An empty
		// string passes because the loop never runs.
		for (int i = 0; i < postalCode.length(); i++) {
			if (((postalCode.charAt(i) < 'a' || postalCode.charAt(i) > 'z')
				&& (postalCode.charAt(i) < 'A' || postalCode.charAt(i) > 'Z')
				&& (postalCode.charAt(i) < '0' || postalCode.charAt(i) > '9')
				&& postalCode.charAt(i) != '-')) {
				return false;
			}
		}

		return true;
	}

}
