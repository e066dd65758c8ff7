/*
 * Validates one goods item of the declaration being checked. It first resolves a reference date
 * from the item's parent declaration, then runs a fixed sequence of section checks: inherited
 * DTWareControl checks, plus local cost, correction-reason and sub-part checks. Problems are
 * recorded through registerError or appended directly to the shared errors() list, and validate
 * returns that list once every check has run. The preceding-documents, presented-documents and
 * payments parts are handed to separate control objects, which receive the same context, document
 * type and item, together with nameResolver().
 */
package com.torvaren.customs.control.kdt;

import com.torvaren.customs.control.common.CheckSpecificPayments;
import com.torvaren.customs.control.dt.DTWareControl;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;

/**
 * Контроль раздела "Сведения о товарах"
 */

public class KDTWareControl extends DTWareControl {

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type documentType, Instance item) {
        // Every date and the default currency scale are read from this parent declaration rather
        // than from the item itself.
        Instance declaration = (Instance) Util.get(item, "declaration");

        // declarationDate is kept apart from the fallback date because the correction-reason check
        // uses it, not actualDate.
        Date declarationDate = (Date) Util.get(declaration, "declarationDate");
        // The reference date for the classifier and rate checks falls back in order:
        // applyRateDate, then DTdeclarationDate, then declarationDate. For example, with
        // applyRateDate null and DTdeclarationDate set, the nomenclature and quota checks use
        // DTdeclarationDate.
        Date actualDate = (Date) Util.get(declaration, "applyRateDate");
        if (actualDate == null) actualDate = (Date) Util.get(declaration, "DTdeclarationDate");
        if (actualDate == null) actualDate = declarationDate;

        //информация о товаре
        validateWareDescription(context, documentType, item);

        //Количество (Графа 41 )
        validateQuantities(item, context, documentType, actualDate);
        //Графа 32.2
        validateFieldValue(item, "Графа 32.2", "ДТ.32.2", "wareFeatures", "МПО", "ЭКГ");
        //Коды товара
        validateNomenclature(item, context, documentType, actualDate);
        //Код страны происхождения
        validateOriginCountry(context, documentType, declaration, item, actualDate);
        //Вес брутто
        validateGrossWeight(item);
        //Код преференции
        validatePrivileges(item, context, documentType, declaration, actualDate);
        //Таможенная процедура
        validateCustomsMode(item, context, documentType, actualDate);
        //Вес нетто
        validateNetWeight(item);
        //Информация о квотах (Графа 39 )
        validateQuotas(context, documentType, item, actualDate);
        //Предшествующие документы
        validatePrecedingDocumentsPart(item, context, documentType);
        //Дополнительная единица измерения (Графа 41.2 )
        validateAdditionalMeasureUnit(context, documentType, item, actualDate);
        //Метод определения таможенной стоимости
        validateCostMethod(context, documentType, declaration, item, actualDate);
        //Представленные документы
        validatePresentedDocumentsPart(context, documentType, item);
        //Графа 31
        validateProcessingWareDescriptionPart(item, context, documentType);
        //Графы 42, 45 и 46. Стоимость товара
        validateCost(item, declaration, context, documentType);
        //Графа 45а. Уточнение таможенной стоимости
        validateCorrectionReason(context, documentType, item, declarationDate);
        //Платежи
        validatePaymentsPart(context, documentType, item);

        // errors() is the list filled by every preceding check and delegated control, so it must
        // be returned only after all of them have run.
        return errors();
    }

    private void validateCost(Instance item, Instance declaration, Map<String, Object> context, Type documentType) {
        if (validateRequiredField(item, "Графа 42", "ДТ.42.1", "invoiceCost")) {
            // This is reached only when validateRequiredField returned true, so the unboxing cast
            // runs on a present value. Zero passes and only negative amounts are flagged.
            if ((Double) Util.get(item, "invoiceCost") < 0) {
                registerError("Графа 42. Фактурная стоимость должна быть больше либо равна нулю.", "invoiceCost", "ДТ.42.2");
            }
        }

        // A transfer-feature code of "001" means customCost must be empty. Otherwise both
        // customCost and correctCustomCost are checked only when CheckSpecificPayments.check,
        // using the Hibernate session from context, returns true.
        if (EqualsProcedures.isEquals(item, "WareTransferFeature.code", "001")) {
            validateEmptyFields(item, "Графа 45.1", "КДТ.45.1", "customCost");
        } else {
            if (CheckSpecificPayments.check((Session) context.get("SESSION"), item)) {
                if (validateRequiredField(item, "Графа 45", "КДТ.45.2", "customCost")) {
                    // The allowed number of decimals comes from the declaration's default
                    // currency. With scale 0 the message demands an integer; with scale 2 it reads
                    // "не более 2 знака(ов) после запятой."
                    int scale = CurrencyUtil.getDefaultCurrencyScale(declaration);
                    if (!IsEmptyProcedures.isNumberWithScale(item, "customCost", scale)) {
                        registerError("Графа 45.1. Откорректированная таможенная стоимость должна содержать " + (scale == 0 ? "целое число." : "не более " + scale + " знака(ов) после запятой."), "customCost", "КДТ.45.3");
                    }
                }
                if (validateRequiredField(item, "Графа 45.2", "КДТ.45.4", "correctCustomCost")) {
                    // The scale is fetched again here, so this check does not depend on the
                    // customCost branch above having run.
                    int scale = CurrencyUtil.getDefaultCurrencyScale(declaration);
                    if (!IsEmptyProcedures.isNumberWithScale(item, "correctCustomCost", scale)) {
                        registerError("Графа 45. Таможенная стоимость из ДТ/КДТ должна содержать " + (scale == 0 ? "целое число." : "не более " + scale + " знака(ов) после запятой."), "correctCustomCost", "КДТ.45.5");
                    }
                }
            }
        }
        // The same "001" code governs statisticCost: empty for "001", otherwise required and
        // non-negative, mirroring invoiceCost.
        if (EqualsProcedures.isEquals(item, "WareTransferFeature.code", "001")) {
            validateEmptyFields(item, "Графа 46", "ДТ.46.1", "statisticCost");
        } else {
            if (validateRequiredField(item, "Графа 46", "ДТ.46.2", "statisticCost")) {
                if ((Double) Util.get(item, "statisticCost") < 0) {
                    registerError("Графа 46. Статистическая стоимость должна быть больше либо равна нулю.", "statisticCost", "ДТ.46.3");
                }
            }
        }
    }

    /**
     * validate passes declarationDate here, so every correction classifier is resolved at the
     * declaration's own date, not at the fallback reference date.
     */
    private void validateCorrectionReason(Map<String, Object> context, Type documentType, Instance item, Date actualDate) {
        validateRequiredFields(item,
                "Графа 45а", "КДТ.45а.1",
                "correction.code",
                "correctionCause.code",

                "correctionReason1.code",
                "correctionReason2.code",
                "correctionReason3.code",
                "correctionReason4.code",
                "correctionReason5.code",
                "correctionReason6.code");

        // All eight classifier checks share error code КДТ.45а.2 and differ only in the field
        // prefix, so one message code covers every correction classifier.
        validateClassifierCodeField(context, documentType, actualDate, item, "Графа 45а", "КДТ.45а.2", "correction");

        validateClassifierCodeField(context, documentType, actualDate, item, "Графа 45а", "КДТ.45а.2", "correctionCause");

        validateClassifierCodeField(context, documentType, actualDate, item, "Графа 45а", "КДТ.45а.2", "correctionReason1");
        validateClassifierCodeField(context, documentType, actualDate, item, "Графа 45а", "КДТ.45а.2", "correctionReason2");
        validateClassifierCodeField(context, documentType, actualDate, item, "Графа 45а", "КДТ.45а.2", "correctionReason3");
        validateClassifierCodeField(context, documentType, actualDate, item, "Графа 45а", "КДТ.45а.2", "correctionReason4");
        validateClassifierCodeField(context, documentType, actualDate, item, "Графа 45а", "КДТ.45а.2", "correctionReason5");
        validateClassifierCodeField(context, documentType, actualDate, item, "Графа 45а", "КДТ.45а.2", "correctionReason6");

    }

    private void validatePrecedingDocumentsPart(Instance item, Map<String, Object> context, Type documentType) {
        // A new control object is built on each call, and its errors are appended to this
        // instance's shared list rather than returned separately.
        errors().addAll(new KDTPrecedingDocumentsControl().validate(nameResolver(), context, documentType, item));
    }

    private void validatePresentedDocumentsPart(Map<String, Object> context, Type documentType, Instance item) {
        errors().addAll(new KDTPresentedDocumentsControl().validate(nameResolver(), context, documentType, item));
    }

    private void validatePaymentsPart(Map<String, Object> context, Type documentType, Instance item) {
        errors().addAll(new KDTPaymentsControl().validate(nameResolver(), context, documentType, item));
    }
}
