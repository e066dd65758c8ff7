/*
 * Checks the header part of a declaration and collects all errors into this control's list.
 * validate runs validateDeclarationPart, which calls validateSubjects and a chain of sub-controls:
 * delivery terms, invoice documents, preceding documents, reason documents, filled person and, for
 * each ware, the ware control. Each sub-control is created fresh, and its returned errors are
 * appended. Field 6 cost methods and the field 7 reasons are checked here, followed by the
 * currency checks with the declaration date. The per-item loops are bracketed by
 * beginSection/endSection, with setIndexForSection called before each item's checks.
 */
package com.torvaren.customs.control.dts2;

import com.torvaren.customs.control.dcc1.Dcc1DeclarationControl;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль Декларация
 *
 */
public class Dts2DeclarationControl extends Dcc1DeclarationControl {
	private static final Logger LOG = Logger.getLogger(Dts2DeclarationControl.class);

	@Override
	public List<ControlError> validate(Map<String, Object> env, Type declarationType, Instance declaration) {
		// Only the header pass runs here; the returned list holds the errors registered inside it,
		// including those merged from the sub-controls.
		validateDeclarationPart(declaration, env, declarationType); 		
		return errors();			
	}

	/**
	 * Валидация заголовочной части
	 */
	@Override
	protected void validateDeclarationPart(Instance declaration, Map<String, Object> env, Type declarationType) {

		// The date is read once and passed to all three currency checks.
		Date declarationDate = (Date) Util.get(declaration, "declarationDate");

		validateSubjects(env, declarationType, declaration);

		validateDeliveryTerms(env, declarationType, declaration);

		validateInvoiceDocuments(declaration, env, declarationType);

		validatePrecedingDocuments(declaration, env, declarationType);

		// The method code is required. When present, it must be "*" or 2 to 6. Only method "6"
		// requires a base method, which must be 1 to 5 (ДТС-2.6.3 and 2.6.4); any other allowed
		// code sends the base method to the empty-field check ДТС-2.6.5. For example, code "6"
		// with base "7" hits 2.6.4, and code "3" with base "1" goes to 2.6.5.
		if (validateRequiredField(declaration, "Графа 6", "ДТС-2.6.1", "costMethod.code")) {
			if (!EqualsProcedures.isExistsAtLeastOneValue(declaration, "costMethod.code", new String[] { "*", "2", "3", "4", "5", "6" })) {
				registerError("Графа 6. Поле \"Номер основного метода\" может содержать только значения из диапазона 2 - 6 или \"*\".", "costMethod.code",	"ДТС-2.6.2");
			} else if ("6".equals(Util.get(declaration, "costMethod.code"))) {
				if (validateRequiredField(declaration, "Графа 6", "ДТС-2.6.3", "costBaseMethod.code")) {
					if (!EqualsProcedures.isExistsAtLeastOneValue(declaration, "costBaseMethod.code", new String[] {"1", "2", "3", "4", "5" }))
						registerError("Графа 6. Поле \"Номер базового метода\" может содержать только значения из диапазона 1 - 5.", "costBaseMethod.code", "ДТС-2.6.4");
				}
			} else {
				validateEmptyFields(declaration, "Графа 6", "ДТС-2.6.5", "costBaseMethod.code");
			}
		}

		validateReasons(declaration, env, declarationType);

		validateReasonDocuments(declaration, env, declarationType);

		validateFilledPerson(env, declarationType, declaration);

		// Курсы валют
		validateDealCurrency(declaration, env, declarationType, declarationDate);
		validateIndirectCurrency(declaration, env, declarationType, declarationDate);
		validateUSDExchangeRate(declaration, env, declarationType, declarationDate);

		// Товары
		validateWares(declaration, env, declarationType);
	}

	private void validateDeliveryTerms(Map<String, Object> env, Type declarationType, Instance declaration) {
		// A new sub-control instance is made on each call, and its error list is appended to this
		// control's list.
		List<ControlError> deliveryTermsErrors = new Dts2DeliveryTermsControl().validate(env, declarationType, declaration);
		errors().addAll(deliveryTermsErrors);
	}

	private void validateInvoiceDocuments(Instance declaration, Map<String, Object> env, Type declarationType) {
		List<ControlError> invoiceDocumentsErrors = new Dts2InvoiceDocumentsControl().validate(env, declarationType, declaration);
		errors().addAll(invoiceDocumentsErrors);
	}

	private void validatePrecedingDocuments(Instance declaration, Map<String, Object> env, Type declarationType) {
		List<ControlError> precedingDocumentsErrors = new Dts2PrecedingDocumentsControl().validate(env, declarationType, declaration);
		errors().addAll(precedingDocumentsErrors);
	}

	/**
	 * Контроль данных раздела причин (графа 7)
	 */
	private void validateReasons(Instance declaration, Map<String, Object> env, Type declarationType) {

		Collection<Instance> reasons = Util.getCollection(declaration, "reasons");

		// The method returns before beginSection, so no section is opened when there are no
		// reasons.
		if (reasons == null)
			return;

		beginSection("reasons", "Графа 7 - Причина № ");
		for (Instance reason : reasons) {

			Short sortIndex = (Short) Util.get(reason, "sortIndex");

			// A missing sortIndex is logged and treated as 0, so the reason is still checked under
			// an index.
			if (sortIndex == null) {
				LOG.warn("Index in reasons is null");
				sortIndex = 0;
			}

			setIndexForSection("reasons", sortIndex.shortValue());

			// Method and name are both required here (ДТС-2.7.1). The range check below runs only
			// on a non-empty method, so an empty method is reported once, not twice.
			validateRequiredFields(reason, "", "ДТС-2.7.1", "reason.costMethod", "reason.name");

			if (!IsEmptyProcedures.isEmptyOrNull(reason, "reason.costMethod")) {
				if (!EqualsProcedures.isExistsAtLeastOneValue(reason, "reason.costMethod", new String[] {"1", "2", "3", "4", "5" })) {
					registerError("Поле \"Номер метода\" может содержать только значения из диапазона 1 - 5.", "reason.costMethod", "ДТС-2.7.2");
				}
			}
		}
		endSection("reasons");
	}

	private void validateReasonDocuments(Instance declaration, Map<String, Object> env, Type declarationType) {
		List<ControlError> reasonDocumentsErrors = new Dts2ReasonDocumentsControl().validate(env, declarationType, declaration);
		errors().addAll(reasonDocumentsErrors);
	}

	@Override
	protected void validateFilledPerson(Map<String, Object> env, Type declarationType, Instance declaration) {
		// This override replaces the parent's filled-person check with the DTS-2 sub-control and
		// merges its errors.
		List<ControlError> filledPersonErrors = new Dts2FilledPersonControl().validate(env, declarationType, declaration);
		errors().addAll(filledPersonErrors);
	}

	/**
	 * Контроль данных раздела "Товары"
	 */
	private void validateWares(Instance declaration, Map<String, Object> env, Type declarationType) {

		// ДТС-2.Т.0 Должен быть заполнен как минимум один товар
		if (Util.getCollectionSize(declaration, "wares") == 0) {
			// Zero wares is reported as ДТС-2.Т.0, but the method continues; it stops below only
			// when the collection itself is null.
			registerError("В декларацию не добавлен ни один товар.", "wares", "ДТС-2.Т.0");
		}

		Collection<Instance> wares = Util.getCollection(declaration, "wares");

		if (wares == null)
			return;

		beginSection("wares", "Товар № ");
		for (Instance ware : wares) {
			// The ware index is turned into text by Format.c and then parsed. Integer.valueOf
			// throws NumberFormatException if that text is not a whole number.
			Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
			setIndexForSection("wares", wareIndex);
			validateWarePart(ware, env, declarationType);
		}
		endSection("wares");
	}

	private void validateWarePart(Instance ware, Map<String, Object> env, Type declarationType) {
		// The ware control gets this control's nameResolver() and only the single ware, not the
		// whole declaration.
		List<ControlError> warePartErrors = new Dts2WareControl().validate(nameResolver(), env, declarationType, ware);
		errors().addAll(warePartErrors);
	}
}
