/*
 * Checks a correction declaration (КДТ) against its field rules and returns the accumulated list
 * of control errors. The public validate entry runs validateDeclarationPart, which checks header
 * fields, boxes 1 to 24 and graph 45а in a fixed order. It then hands wares, ware location, filled
 * person and calculation details to separate control classes and appends their errors to the
 * shared errors() list inherited from DTDeclarationControl. Ware errors are bracketed by a "wares"
 * section so each is tied to its ware index. Classifier lookups are dated by a rate date taken
 * from the declaration, falling back as described below.
 */
package com.torvaren.customs.control.kdt;

import com.torvaren.customs.control.dt.DTDeclarationControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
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

/**
 * Reuses the DT declaration control's helpers (required, empty, linked, classifier and structure
 * checks, section handling, error registration) and changes only the declaration-level flow for
 * correction declarations.
 */
public class KDTDeclarationControl extends DTDeclarationControl {

	/**
	 * Collects errors into the inherited list and returns that list, so the result also holds
	 * anything already registered on this instance before the call.
	 */
	@Override
	public List<ControlError> validate(Map<String, Object> context, Type type, Instance declaration) {
		validateDeclarationPart(declaration, context, type);
		return errors();
	}

	@Override
	protected void validateDeclarationPart(Instance declaration, Map<String, Object> context, final Type type) {

		// cdt is the declaration date; it is also the date used for the graph 45а classifier
		// checks.
		Date cdt = (Date) Util.get(declaration, "declarationDate");
		Date brd = (Date) Util.get(declaration, "applyRateDate");
		// Picks the classifier date in priority order: applyRateDate, then DTdeclarationDate, then
		// declarationDate. For example, with applyRateDate null and DTdeclarationDate set,
		// DTdeclarationDate is used; if both are null, cdt is used, and it may itself be null.
		Date applyRateDate = brd == null ? (Date) Util.get(declaration, "DTdeclarationDate") : brd;
		applyRateDate = applyRateDate == null ? cdt : applyRateDate;

		validateRequiredFields(declaration, "", "КДТ.0.1", "kdtNumber");
		// The structure check runs only when the required check returns true, so a missing number
		// yields one error rather than two.
		if (validateRequiredField(declaration, "", "КДТ.0.2", "CorrectionRegNum")) {
			validateFieldStructure(context, declaration, "", "КДТ.0.3", "CorrectionRegNum",
					"pto5OnDocDate", "/", "ddSimple", "mmSimple", "yySimple", "/", "digits7");
		}
		validateRequiredFields(declaration, "", "КДТ.0.4", "DTdeclarationDate");
		// Graph C is skipped only for correction code "0"; a missing correction code still enters
		// this block.
		if (!"0".equals(Util.get(declaration, "correction.code"))) {
			if (validateRequiredField(declaration, "Графа С", "КДТ.C.1", "regNumC")) {
				validateFieldStructure(context, declaration, "Графа С", "КДТ.C.2", "regNumC",
						"pto5", "/", "digits8");
				// в данной проверке еще не хватает о том, чтобы для кода ТО из
				// первого поля и для номера декларации, регистрировались ошибки, если
				// отсутствует хотя бы одна декларация с указанным кодом ТО и номером
			}
			validateRequiredFields(declaration, "Графа С", "КДТ.C.3", "dateC");
		}
		// графа 45а
		validateCorrectionReason(context, type, declaration, cdt);
		if (validateRequiredField(declaration, "", "КДТ.1.1", "CustomsMode.code")) {
			validateClassifierCodeField(context, type, applyRateDate, declaration, "",
					"КДТ.1.2", "CustomsMode");
		}
		// Raises an error when the sign is empty, or when it is anything other than exactly "ЭД"
		// or "ОО".
		if (IsEmptyProcedures.isEmptyOrNull(declaration, "ElectronicDocumentSign")
				|| (!"ЭД".equals(Util.get(declaration, "ElectronicDocumentSign")) && !"ОО"
						.equals(Util.get(declaration, "ElectronicDocumentSign")))) {
			registerError(
					"Графа 1 - Третий элемент должен содержать значение \"ЭД\", если КДТ формируется в виде электронного документа, в остальных случаях \"ОО\"",
					"ElectronicDocumentSign", "КДТ.1.3");
		}
		validateSubjects(context, type, declaration);
		validateSpecifications(declaration);
		validateClassifierCodeField(context, type, applyRateDate, declaration, "Графа 7",
				"КДТ.7.1", "DeclarationKind");
		validateCountryFields(context, type, applyRateDate, declaration, "Графа 11", "КДТ.11.1",
				"TradeCountry");
		// A region code of "000" or an empty region is treated as not given and is not checked
		// against the classifier; the same rule applies to boxes 15 and 17.
		if (!IsEmptyProcedures.isEmptyOrNull(declaration, "TradeCountryRegion.code")
				&& !"000".equals(Util.get(declaration, "TradeCountryRegion.code"))) {
			validateClassifierCodeField(context, type, applyRateDate, declaration, "Графа 11",
					"КДТ.11.2", "TradeCountryRegion");
		}
		// The total check needs customCost present and dtCustomCost non-empty. Both are cast to
		// Double, so they must be stored as Double values.
		if (validateRequiredField(declaration, "Графа 12.1", "КДТ.12.1", "customCost")
				&& !IsEmptyProcedures.isEmptyOrNull(declaration, "dtCustomCost")) {
			BigDecimal currentCustomCost = BigDecimal.valueOf(((Double) Util.get(declaration, "customCost")).doubleValue())
				.setScale(
						CurrencyUtil.getDefaultCurrencyScale(CurrencyUtil.getDefaultCurrencyDate(declaration)),
						BigDecimal.ROUND_HALF_UP);
			BigDecimal dtCustomCost = BigDecimal.valueOf(((Double) Util.get(declaration, "dtCustomCost")).doubleValue());
			// The expected total is dtCustomCost plus the net change across wares: (sum of ware
			// customCost) minus (sum of ware correctCustomCost). Example: dtCustomCost 1000, ware
			// customCost sum 1200 and correctCustomCost sum 1100 give a difference of 100 and res
			// 1100.
			BigDecimal customCostSum = SumProcedures.getSumOfDoubleFieldsInSet(declaration, "wares",
					"customCost");
			BigDecimal correctCustomCostSum = SumProcedures.getSumOfDoubleFieldsInSet(declaration,
					"wares", "correctCustomCost");
			BigDecimal difference = customCostSum.subtract(correctCustomCostSum);
			// Both sides are rounded half-up to the default currency scale for the declaration's
			// currency date. compareTo ignores scale, so 1100.0 and 1100.00 compare as equal.
			BigDecimal res = dtCustomCost.add(difference).setScale(
					CurrencyUtil.getDefaultCurrencyScale(CurrencyUtil.getDefaultCurrencyDate(declaration)),
					BigDecimal.ROUND_HALF_UP);
			// The error message and the registered value carry the expected total res, so the user
			// sees the value the field should hold.
			if (res.compareTo(currentCustomCost) != 0) {
				registerError(new StringBuilder()
						.append("Графа 12.1. Общая откорректированная таможенная стоимость (")
						.append(Format.cc(Double.valueOf(currentCustomCost.doubleValue()))).append(")")
						.append(" не совпадает с откорректированной ").append("таможенной стоимостью по всем товарам")
						.append(" (").append(Format.cc(Double.valueOf(res.doubleValue()))).append(").").toString(),
						"customCost", "КДТ.12.2", Double.valueOf(res.doubleValue()));
			}
		}
		validateCountryFields(context, type, applyRateDate, declaration, "Графа 15", "КДТ.15.1",
				"DispatchCountry");
		if (!IsEmptyProcedures.isEmptyOrNull(declaration, "DispatchCountryRegion.code")
				&& !"000".equals(Util.get(declaration, "DispatchCountryRegion.code"))) {
			validateClassifierCodeField(context, type, applyRateDate, declaration, "Графа 15",
					"КДТ.15.2", "DispatchCountryRegion");
		}
		// The short country name is checked against the customs-union country classifier unless it
		// is one of the three group words "РАЗНЫЕ", "НЕИЗВЕСТНА" or "ЕВРОСОЮЗ".
		if (!IsEmptyProcedures.isEmptyOrNull(declaration, "originCountry.short")
				&& !EqualsProcedures.isExistsAtLeastOneValue(declaration, "originCountry.short",
						new String[] { "РАЗНЫЕ", "НЕИЗВЕСТНА", "ЕВРОСОЮЗ" })) {
			if (!ClassifierProcedures.isValidShortNameInCountryTSClassifier(context, declaration,
					type, "originCountry.short", applyRateDate)) {
				registerError(new StringBuilder()
						.append("Графа 16. Поле \"")
						.append(Util.getSimpleDescription(declaration, "originCountry.short"))
						.append("\" должно соответствовать классификатору.").toString(),
						"originCountry.short", "КДТ.16.1");
			}
		}
		// alpha2 is required independently of the short-name check above and registers under the
		// same code КДТ.16.1.
		validateRequiredFields(declaration, "Графа 16", "КДТ.16.1", "originCountry.alpha2");
		validateCountryFields(context, type, applyRateDate, declaration, "Графа 17", "КДТ.17.1",
				"DestinationCountry");
		if (!IsEmptyProcedures.isEmptyOrNull(declaration, "DestinationCountryRegion.code")
				&& !"000".equals(Util.get(declaration, "DestinationCountryRegion.code"))) {
			validateClassifierCodeField(context, type, applyRateDate, declaration, "Графа 17",
					"КДТ.17.2", "DestinationCountryRegion");
		}

		validateTransportPart(declaration, context, type);
		validateRequiredField(declaration, "Графа 19", "ДТ.19.1", "containerIndicator");

		validateDeliveryTerms(context, type, declaration, applyRateDate);

		if (validateRequiredField(declaration, "Графа 22", "ДТ.22.1", "currency.alpha3")) {
			validateCurrencyFields(context, type, applyRateDate, declaration, "Графа 22",
					"ДТ.22.2", "currency");
		}

		// From 01.01.2018 on, the declaration's own applyRateDate must equal the date returned by
		// getVdtDate. A null applyRateDate counts as a mismatch. Date.equals compares exact
		// milliseconds, so a different time of day also fails. No check is made when getVdtDate
		// returns null or an earlier date.
		Date vdtDate = getVdtDate(declaration);
		if (vdtDate != null && !vdtDate.before(Util.getDate("01.01.2018"))) {
			Date curApplyRateDate = (Date) Util.get(declaration, "applyRateDate");
			if (curApplyRateDate == null || !(curApplyRateDate.equals(vdtDate))) {
				registerError("Дата применения ставки не совпадает с датой регистрации предшествующего документа.", "applyRateDate", "ДТ.23.6");
			}
		}

		validateCurrencyExchange(context, type, declaration, applyRateDate);
		validateExchangeRates(declaration, context, type);
		if (validateRequiredField(declaration, "Графа 24", "ДТ.24.1", "dealOperation.code")) {
			validateClassifierCodeField(context, type, applyRateDate, declaration, "Графа 24",
					"ДТ.24.2", "dealOperation");
		}
		if (validateRequiredField(declaration, "Графа 24", "ДТ.24.3", "DealFeature.code")) {
			validateClassifierCodeField(context, type, applyRateDate, declaration, "Графа 24",
					"ДТ.24.4", "DealFeature");
		}
		validateBorderCustomsOffice(declaration, context, type);

		validateWareLocation(declaration, context, type);

		// Wares are validated after the declaration-level boxes, so their errors follow those
		// boxes in the returned list.
		validateWares(declaration, context, type);

		validateIPO(declaration, context, type);

		validateDelayPayments(declaration, context, type);

		validateGuarantee(declaration, context, type);

		validateFilledPerson(declaration, context, type);


		validateCalculationDetails(declaration, context, type);
	}

	/**
	 * When deliveryPlace is "РАЗНЫЕ", both delivery-term codes must be empty. Otherwise each code
	 * is required and checked against the classifier, and deliveryPlace is required when
	 * TransferPlace is empty but must be empty when TransferPlace is filled.
	 */
	private void validateDeliveryTerms(Map<String, Object> context, Type type, Instance declaration, Date applyRateDate) {
		if ("РАЗНЫЕ".equals(Util.get(declaration, "deliveryPlace"))) {
			validateEmptyFields(declaration, "Графа 20", "ДТ.20.1", "deliveryTerms.code", "deliveryTermsRB.code");
		} else {
			if (validateRequiredField(declaration, "Графа 20", "ДТ.20.2", "deliveryTerms.code")) {
				validateClassifierCodeField(context, type, applyRateDate, declaration, "Графа 20",
						"ДТ.20.3", "deliveryTerms");
			}
			if (validateRequiredField(declaration, "Графа 20", "ДТ.20.5", "deliveryTermsRB.code")) {
				validateClassifierCodeField(context, type, applyRateDate, declaration, "Графа 20",
						"ДТ.20.6", "deliveryTermsRB");
			}
			if (IsEmptyProcedures.isEmptyOrNull(declaration, "TransferPlace")) {
				validateRequiredFields(declaration, "Графа 20", "ДТ.20.7", "deliveryPlace");
			} else {
				validateEmptyFields(declaration, "Графа 20", "ДТ.20.8", "deliveryPlace");
			}
		}
	}

	/**
	 * The first check applies the linked-field rule to the correction code and its cause and six
	 * reason codes. Each of these eight fields is then checked against its classifier as of
	 * cdOrBrd, all under code КДТ.45а.2.
	 */
	private void validateCorrectionReason(Map<String, Object> context, Type type,
			Instance declaration, Date cdOrBrd) {
		validateLinkedFields(declaration, "Графа 45а. Основная страница", "КДТ.45а.1",
				"correction.code", "correctionCause.code", "correctionReason1.code",
				"correctionReason2.code", "correctionReason3.code", "correctionReason4.code",
				"correctionReason5.code", "correctionReason6.code");
		validateClassifierCodeField(
				context,
				type,
				cdOrBrd,
				declaration,
				"Графа 45а. Основная страница",
				"КДТ.45а.2",
				"correction");
		validateClassifierCodeField(
				context,
				type,
				cdOrBrd,
				declaration,
				"Графа 45а. Основная страница",
				"КДТ.45а.2",
				"correctionCause");
		validateClassifierCodeField(
				context,
				type,
				cdOrBrd,
				declaration,
				"Графа 45а. Основная страница",
				"КДТ.45а.2",
				"correctionReason1");
		validateClassifierCodeField(
				context,
				type,
				cdOrBrd,
				declaration,
				"Графа 45а. Основная страница",
				"КДТ.45а.2",
				"correctionReason2");
		validateClassifierCodeField(
				context,
				type,
				cdOrBrd,
				declaration,
				"Графа 45а. Основная страница",
				"КДТ.45а.2",
				"correctionReason3");
		validateClassifierCodeField(
				context,
				type,
				cdOrBrd,
				declaration,
				"Графа 45а. Основная страница",
				"КДТ.45а.2",
				"correctionReason4");
		validateClassifierCodeField(
				context,
				type,
				cdOrBrd,
				declaration,
				"Графа 45а. Основная страница",
				"КДТ.45а.2",
				"correctionReason5");
		validateClassifierCodeField(
				context,
				type,
				cdOrBrd,
				declaration,
				"Графа 45а. Основная страница",
				"КДТ.45а.2",
				"correctionReason6");
	}

	/**
	 * Runs the filled-person control on the whole declaration and appends its errors to the shared
	 * list.
	 */
	private void validateFilledPerson(Instance declaration, Map<String, Object> context, final Type type) {
		errors().addAll(new KDTFilledPersonControl().validate(context, type, declaration));
	}

	/**
	 * Does nothing when the declaration has no wares collection. Otherwise each ware's errors are
	 * registered inside the "wares" section, indexed by that ware's own wareIndex rather than its
	 * position in the collection.
	 */
	@SuppressWarnings("unchecked")
	private void validateWares(Instance declaration, Map<String, Object> context, Type type) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(declaration, "wares");
		if (wares == null) {
			return;
		}
		beginSection("wares", "Товар № ");
		for (Instance ware : wares) {
			// wareIndex is formatted to text and parsed as an integer, so a non-numeric or missing
			// value raises NumberFormatException.
			Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
			setIndexForSection("wares", wareIndex);
			validateWarePart(ware, context, type);
		}
		endSection("wares");
	}

	/**
	 * Counts wares whose intellectPropertySign is exactly "И" and raises one error when the
	 * declaration mixes marked and unmarked wares. Example: 1 marked out of 3 gives 1 < 3 and an
	 * error; 3 of 3 or 0 of 3 give none.
	 */
	@SuppressWarnings({ "unchecked" })
	private void validateIPO(Instance declaration, Map<String, Object> context, Type type) {
		Collection<Instance> wares = Util.getCollection(declaration, "wares");
		Integer ipoIndex = 0;
		if (wares == null || Util.getCollectionSize(declaration, "wares") <= 0) {
			return;
		}
		for (Instance ware : wares) {
			if ((Util.get(ware, "intellectPropertySign") != null)
					&& (Util.get(ware, "intellectPropertySign").equals("И"))) {
				ipoIndex++;
			}
		}
		if ((ipoIndex != 0) && (ipoIndex < Util.getCollectionSize(declaration, "wares"))) {
			registerError(
					new StringBuilder()
							.append("Товары, содержащие объекты интеллектуальной собственности, включенные в таможенный реестр объектов интеллектуальной собственности того государства - члена Союза, в котором эти товары помещаются ")
							.append("под таможенную процедуру, декларируются отдельно от товаров, не содержащих объекты интеллектуальной собственности.")
							.toString(), "intellectPropertySign", "КДТ.31-И.6");
		}
	}

	/**
	 * validate ware location control
	 *
	 * @param declaration
	 *            - declaration
	 * @param context
	 *            - context
	 * @param type
	 *            - type
	 */
	protected void validateWareLocation(Instance declaration, Map<String, Object> context, final Type type) {
		// Delegates to the ware-location control and appends its errors unchanged.
		errors().addAll(new KDTWareLocationControl().validate(context, type, declaration));
	}


	/**
	 * validate ware
	 * @param ware - ware
	 */
	private void validateWarePart(Instance ware, Map<String, Object> context, final Type type) {
		// Passes this control's nameResolver() so ware errors can be named within the current
		// "wares" section and index set by validateWares.
		errors().addAll(new KDTWareControl().validate(nameResolver(), context, type, ware));
	}

	/**
	 * validate calculation details
	 * @param declaration - declaration
	 * @param context - context
	 * @param type - type
	 */
	private void validateCalculationDetails(Instance declaration, Map<String, Object> context, final Type type) {
		// Runs last, so calculation-detail errors end the returned list.
		errors().addAll(new KDTCalculationDetailsControl().validate(context, type, declaration));
	}
}
