/*
 * Checks a customs value declaration instance and gathers errors and warnings into the list that
 * errors() returns. validate runs validateDeclarationPart, which reads the declaration date once
 * and then works in a fixed order. Subjects, delivery terms, the three document parts, questions
 * and the filled person go to separate control objects, and their results are appended. The deal
 * and indirect currency and the US dollar rate are compared with the exchange-rate classifier at
 * that date. Last, each ware is validated inside a "wares" section, so the order of calls fixes
 * the order of messages.
 */
package com.torvaren.customs.control.dcc1;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class Dcc1DeclarationControl extends AbstractControl {
	@Override
	public List<ControlError> validate(Map<String, Object> sessionParams, Type type, Instance dtsi) {
		validateDeclarationPart(dtsi, sessionParams, type);
		return errors();
	}

	protected void validateDeclarationPart(Instance dtsi, Map<String, Object> sessionParams, Type type) {
		// The date is read once and passed unchanged to all three currency checks, so every
		// classifier lookup uses the same date.
		Date declarationDate = (Date)Util.get(dtsi, "declarationDate");
		validateSubjects(sessionParams, type, dtsi);
		validateDeliveryTerms(sessionParams, type, dtsi);
		validateInvoiceDocumentsPart(dtsi, sessionParams, type);
		validateContractDocumentsPart(dtsi, sessionParams, type);
		validatePresentedDocumentsPart(dtsi, sessionParams, type);
		validateQuestions(sessionParams, type, dtsi);
		validateFilledPerson(sessionParams, type, dtsi);
		validateDealCurrency(dtsi, sessionParams, type, declarationDate);
		validateIndirectCurrency(dtsi, sessionParams, type, declarationDate);
		validateUSDExchangeRate(dtsi, sessionParams, type, declarationDate);
		validateWares(dtsi, sessionParams, type);
	}

	protected void validateSubjects(Map<String, Object> sessionParams, Type type, Instance dtsi) {
		// Each delegated control is created fresh on every call and keeps no state here; only its
		// returned list is carried over, appended to the inherited errors().
		Dcc1SubjectControl subjectControl = new Dcc1SubjectControl();
		errors().addAll(subjectControl.validate(sessionParams, type, dtsi));
	}

	private void validateDeliveryTerms(Map<String, Object> sessionParams, Type type, Instance dtsi) {
		Dcc1DeliveryTermsControl deliveryTermsControl = new Dcc1DeliveryTermsControl();
		errors().addAll(deliveryTermsControl.validate(sessionParams, type, dtsi));
	}

	private void validateInvoiceDocumentsPart(Instance dtsi, Map<String, Object> sessionParams, Type type) {
		Dcc1InvoiceDocumentsControl invoiceDocumentsControl = new Dcc1InvoiceDocumentsControl();
		errors().addAll(invoiceDocumentsControl.validate(sessionParams, type, dtsi));
	}

	private void validateContractDocumentsPart(Instance dtsi, Map<String, Object> sessionParams, Type type) {
		Dcc1ContractDocumentsControl contractDocumentsControl = new Dcc1ContractDocumentsControl();
		errors().addAll(contractDocumentsControl.validate(sessionParams, type, dtsi));
	}

	private void validatePresentedDocumentsPart(Instance dtsi, Map<String, Object> sessionParams, Type type) {
		Dcc1PresentedDocumentsControl presentedDocumentsControl = new Dcc1PresentedDocumentsControl();
		errors().addAll(presentedDocumentsControl.validate(sessionParams, type, dtsi));
	}

	private void validateQuestions(Map<String, Object> sessionParams, Type type, Instance dtsi) {
		Dcc1QuestionControl questionControl = new Dcc1QuestionControl();
		errors().addAll(questionControl.validate(sessionParams, type, dtsi));
	}

	protected void validateFilledPerson(Map<String, Object> sessionParams, Type type, Instance dtsi) {
		Dcc1FilledPersonControl filledPersonControl = new Dcc1FilledPersonControl();
		errors().addAll(filledPersonControl.validate(sessionParams, type, dtsi));
	}

	protected void validateDealCurrency(Instance dtsi, Map<String, Object> sessionParams, Type type, Date declarationDate) {
		// Code, quantity and rate are all required for the deal currency, and the required-field
		// messages are raised here, so the checks below can simply skip any field that is empty.
		validateRequiredFields(dtsi, "Графа 11(а)", "ДТС-1.11а.1", "DealCurrencyCode.alpha3", "DealCurrencyQuantity", "DealCurrencyRate.currency");
		validateCurrencyFields(sessionParams, type, declarationDate, dtsi, "Графа 11(а)", "ДТС-1.11а.2", "DealCurrencyCode");
		// Nothing below runs without an alphabetic code, because the reference quantity lookup is
		// keyed by it; an empty quantity or rate skips only its own comparison.
		if (!IsEmptyProcedures.isEmptyOrNull(dtsi, "DealCurrencyCode.alpha3")) {
			String dealCurrencyAlphaCode = (String)Util.get(dtsi, "DealCurrencyCode.alpha3");
			if (!IsEmptyProcedures.isEmptyOrNull(dtsi, "DealCurrencyQuantity")) {
				Integer dealCurrencyQuantity = (Integer)Util.get(dtsi, "DealCurrencyQuantity");
				int exchangeQuantity = CurrencyUtil.getCurrencyExchangeQuantityByAlphaCode(dealCurrencyAlphaCode, declarationDate);
				// For example, a declared quantity of 1 against a reference of 100 gives warning
				// ДТС-1.11а.3, which carries 100 as the value to propose.
				if (exchangeQuantity != dealCurrencyQuantity.intValue()) {
					registerWarning("Графа 11(а). Для валюты с кодом " + dealCurrencyAlphaCode + " \"Количество единиц валюты\" равно " + Format.c(dealCurrencyQuantity)
							+ ". НБ РБ указывает курс для данной валюты в количестве " + Format.c(Integer.valueOf(exchangeQuantity)) + " ед.", "DealCurrencyQuantity", "ДТС-1.11а.3", Integer.valueOf(exchangeQuantity));
				}
			}
			if (!IsEmptyProcedures.isEmptyOrNull(dtsi, "DealCurrencyRate.currency")) {
				// The classifier lookup uses the code path, not alpha3. The alpha3 value appears
				// only in the warning text when no rate entry exists for the date.
				String dealCurrencyCode = (String)Util.get(dtsi, "DealCurrencyCode.code");
				Double dealCurrencyRate = (Double)Util.get(dtsi, "DealCurrencyRate.currency");
				Instance instance = ClassifierProcedures.getCurrencyExchangeByCode(sessionParams, type, declarationDate, dealCurrencyCode);
				if (instance != null) {
					Double currencyExchangeRate = (Double)Util.get(instance, "currency");
					// The rates are compared for exact double equality, with no tolerance, so 2.5
					// and 2.51 differ and raise ДТС-1.11а.4 carrying the classifier rate.
					if (dealCurrencyRate.doubleValue() != currencyExchangeRate.doubleValue()) {
						registerWarning("Графа 11(а). Для валюты \"" + Format.c(Util.get(instance, "name")) + "\" курс валюты " + Format.c(dealCurrencyRate)
								+ " не совпадает с курсом " + Format.c(Util.get(instance, "currency")) + " из справочника на дату регистрации ДТ " + Format.c(declarationDate) + ".",
								"DealCurrencyRate.currency", "ДТС-1.11а.4", currencyExchangeRate);
					}
				} else {
					// A missing classifier entry is only a warning, so a declaration can still
					// pass when the reference rate for that date is absent.
					registerWarning("Не заполнен курс валюты \"" + Format.c(Util.get(dtsi, "DealCurrencyCode.alpha3")) + "\" в справочнике курсов валют на дату регистрации ДТ.",
							"DealCurrencyRate.currency", "ДТС-1.11а.5");
				}
			}
		}
	}

	protected void validateIndirectCurrency(Instance dtsi, Map<String, Object> sessionParams, Type type, Date declarationDate) {
		// Unlike the deal currency, this group goes through validateLinkedFields instead of
		// validateRequiredFields. The checks that follow mirror validateDealCurrency with the
		// 11(б) field paths and codes.
		validateLinkedFields(dtsi, "Графа 11(б)", "ДТС-1.11б.1", "IndirectCurrencyCode.alpha3", "IndirectCurrencyQuantity", "IndirectCurrencyRate.currency");
		validateCurrencyFields(sessionParams, type, declarationDate, dtsi, "Графа 11(б)", "ДТС-1.11б.2", "IndirectCurrencyCode");
		if (!IsEmptyProcedures.isEmptyOrNull(dtsi, "IndirectCurrencyCode.alpha3")) {
			String indirectCurrencyAlphaCode = (String)Util.get(dtsi, "IndirectCurrencyCode.alpha3");
			if (!IsEmptyProcedures.isEmptyOrNull(dtsi, "IndirectCurrencyQuantity")) {
				Integer indirectCurrencyQuantity = (Integer)Util.get(dtsi, "IndirectCurrencyQuantity");
				int exchangeQuantity = CurrencyUtil.getCurrencyExchangeQuantityByAlphaCode(indirectCurrencyAlphaCode, declarationDate);
				if (exchangeQuantity != indirectCurrencyQuantity.intValue()) {
					registerWarning("Графа 11(б). Для валюты с кодом " + indirectCurrencyAlphaCode + " \"Количество единиц валюты\" равно " + Format.c(indirectCurrencyQuantity)
							+ ". НБ РБ указывает курс для данной валюты в количестве " + Format.c(Integer.valueOf(exchangeQuantity)) + " ед.", "IndirectCurrencyQuantity", "ДТС-1.11б.3",
							Integer.valueOf(exchangeQuantity));
				}
			}
			if (!IsEmptyProcedures.isEmptyOrNull(dtsi, "IndirectCurrencyRate.currency")) {
				String indirectCurrencyCode = (String)Util.get(dtsi, "IndirectCurrencyCode.code");
				Double indirectCurrencyRate = (Double)Util.get(dtsi, "IndirectCurrencyRate.currency");
				Instance instance = ClassifierProcedures.getCurrencyExchangeByCode(sessionParams, type, declarationDate, indirectCurrencyCode);
				if (instance != null) {
					Double currencyExchangeRate = (Double)Util.get(instance, "currency");
					if (indirectCurrencyRate.doubleValue() != currencyExchangeRate.doubleValue()) {
						registerWarning("Графа 11(б). Для валюты \"" + Format.c(Util.get(instance, "name")) + "\" курс валюты " + Format.c(indirectCurrencyRate)
								+ " не совпадает с курсом " + Format.c(Util.get(instance, "currency")) + " из справочника на дату регистрации ДТ " + Format.c(declarationDate) + ".",
								"IndirectCurrencyRate.currency", "ДТС-1.11б.4", currencyExchangeRate);
					}
				} else {
					registerWarning("Не заполнен курс валюты \"" + Format.c(Util.get(dtsi, "IndirectCurrencyCode.alpha3")) + "\" в справочнике курсов валют на дату регистрации ДТ.",
							"IndirectCurrencyRate.currency", "ДТС-1.11б.5");
				}
			}
		}
	}

	protected void validateUSDExchangeRate(Instance dtsi, Map<String, Object> sessionParams, Type type, Date declarationDate) {
		// numeric currency code of the US dollar
		String usdCurrencyCode = "840";
		// The comparison runs only when validateRequiredField reports the field as present. The
		// empty label means the message has no box prefix, unlike the 11(а) and 11(б) checks.
		if (validateRequiredField(dtsi, "", "ДТС-1.0.1", "currencyExchangeUSD.currency")) {
			Double usdExchangeRate = (Double)Util.get(dtsi, "currencyExchangeUSD.currency");
			// The US dollar is looked up by the fixed numeric code above, whatever currencies the
			// declaration uses.
			Instance instance = ClassifierProcedures.getCurrencyExchangeByCode(sessionParams, type, declarationDate, usdCurrencyCode);
			if (instance != null) {
				Double currencyExchangeRate = (Double)Util.get(instance, "currency");
				if (usdExchangeRate.doubleValue() != currencyExchangeRate.doubleValue()) {
					registerWarning("Курс доллара США " + Format.c(usdExchangeRate) + " не совпадает с курсом " + Format.c(Util.get(instance, "currency"))
							+ " из справочника на дату регистрации ДТ " + Format.c(declarationDate) + ".", "currencyExchangeUSD.currency", "ДТС-1.0.2", currencyExchangeRate);
				}
			} else {
				registerWarning("Не заполнен курс доллара США в справочнике курсов валют на дату регистрации ДТ.", "currencyExchangeUSD.currency", "ДТС-1.0.3");
			}
		}
	}

	private void validateWares(Instance dtsi, Map<String, Object> sessionParams, Type type) {

		// with this phrase in the additional information the declaration must have no wares
		if ("ТАМОЖЕННАЯ СТОИМОСТЬ ТОВАРОВ РАВНА ЦЕНЕ, ФАКТИЧЕСКИ УПЛАЧЕННОЙ ИЛИ ПОДЛЕЖАЩЕЙ УПЛАТЕ".equals(Util.get(dtsi, "dopInfo"))) {

			// Both branches report under the same code ДТС-1.Т.0, one for wares being present and
			// one for them being absent.
			if (Util.getCollectionSize(dtsi, "wares") > 0) {
				registerError("Декларация не должна содержать ни одного товара, т.к. в поле \"Дополнительная информация\" содержится фраза \"ТАМОЖЕННАЯ СТОИМОСТЬ ТОВАРОВ РАВНА ЦЕНЕ, ФАКТИЧЕСКИ УПЛАЧЕННОЙ ИЛИ ПОДЛЕЖАЩЕЙ УПЛАТЕ\".", "wares", "ДТС-1.Т.0");
			}

		} else {

			if (Util.getCollectionSize(dtsi, "wares") == 0) {
				registerError("В декларацию не добавлен ни один товар.", "wares", "ДТС-1.Т.0");
			}

		}

		// The per-ware checks run whatever the branch above found, so a declaration flagged for
		// having wares still gets each ware validated.
		Collection<Instance> wares = Util.getCollection(dtsi, "wares");
		if (wares != null) {
			// The section opened here is closed at the end of the loop. It is opened only when the
			// collection is not null, so an absent collection produces neither call.
			beginSection("wares", "Товар № ");
			for (Instance ware : wares) {
				// The index is the ware's own wareIndex, not its position in the collection.
				// Format.c renders it to text and Integer.valueOf parses it, so text that is not a
				// decimal integer throws NumberFormatException.
				Integer index = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
				// The index is set before the ware is validated, so it matches the current ware
				// while that ware's checks run.
				setIndexForSection("wares", index);

				validateWarePart(ware, sessionParams, type);
			}
			endSection("wares");
		}

	}

	private void validateWarePart(Instance wareInstance, Map<String, Object> sessionParams, Type type) {
		Dcc1WareControl wareControl = new Dcc1WareControl();
		// The ware control, unlike the other delegated controls, also receives nameResolver(). Its
		// results are appended to the same error list as everything else.
		errors().addAll(wareControl.validate(nameResolver(), sessionParams, type, wareInstance));
	}

}
