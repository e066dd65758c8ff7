/*
 * Validates one goods item of a statistical declaration and returns the errors and warnings it
 * collects through the base class's registerError and registerWarning. validate delegates to
 * validateWarePart, which reads the parent declaration, its filling date and the item's liability
 * date once, then runs the field checks in a fixed order and finally appends the results of the
 * presented-documents control. State shared between items of the same declaration lives in the
 * context map: the first liability date seen in mode "СД", a cache of special-duty document names
 * keyed by (code, date), and an optional required month. Classifier and database lookups go
 * through the ClassifierProcedures and SqlProcedures helpers.
 */
package com.torvaren.customs.control.st;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.DatesProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SqlProcedures;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль сведений о товарах, перемещаемых через таможенную границу
 */

public class STWareControl extends AbstractControl
{
    /**
     * Runs all item checks, then returns errors(), which also holds the entries added by the
     * nested presented-documents control.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> context, Type decl, Instance ware)
    {
    	validateWarePart(ware, context, decl);
        return errors();
    }

    /**
     * Контроль раздела "Товарная часть"
     */
    private void validateWarePart(Instance ware, Map<String, Object> context, Type decl)
    {
        // The three values are read once and passed down so every check sees the same dates;
        // liabilityDate may be null when Графа 9 is empty, and the checks that use it test for
        // null or run only after its required check passes.
        Instance declaration = (Instance) Util.get(ware, "declaration");
        Date declarationDate = (Date) Util.get(declaration, "declarationDate");
        Date liabilityDate = (Date) Util.get(ware, "liabilityDate");

        // The liability date check runs first so that, in mode "СД", the first item's date is
        // stored in the context before later items are compared with it.
        validateLiabilityDate(ware, context, declaration, declarationDate, liabilityDate);
        validateNomenclatureCode(ware, context, decl, declaration, liabilityDate);
        validateCorrectionReason(ware, context, decl, declaration, declarationDate);
        validateRequiredField(ware, "Графа 9-1", "СД.9-1.1", "description");
        validateExciseQuantity(ware, declaration, liabilityDate);
        validateWeights(ware);
        validateAdditionalMeasureUnit(ware, context, decl, declarationDate, liabilityDate);
        validateInvoiceCost(ware, context, decl, declaration, declarationDate);
        validateDispatchCountry(ware, context, decl, declaration, declarationDate);
        validateOriginCountry(ware, context, decl, declarationDate);
        validateDestinationCountry(ware, context, decl, declaration, declarationDate);
        validatePresentedDocumentsPart(ware, context, decl);
    }

    /**
     * Проверяет поле "Количество акцизных марок".
     */
    private void validateExciseQuantity(Instance ware, Instance declaration, Date liabilityDate)
    {
        // Excise marks are checked against the tariff only for import ("ИМ") items that have both
        // a commodity code and a liability date.
        if ("ИМ".equals(Util.get(declaration, "customsProcedure")) && !IsEmptyProcedures.isEmptyOrNull(ware, "nomenclature.code") && liabilityDate != null) {
            String nomenclatureCode = (String) Util.get(ware, "nomenclature.code");
            String errorMsg = null;

            // The item's stored excise sign is reused only when the sign, the commodity code and
            // the date it was stored for are all present.
            if (!IsEmptyProcedures.isEmptyOrNull(ware, "signOfExciseGoods") && !IsEmptyProcedures.isEmptyOrNull(ware, "nomenclatureExciseGoods")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "dateOfExciseGoods")) {

                // The stored sign is valid only if it was computed for this exact code and date;
                // otherwise setSignOfExcise is called again, and any non-null string it returns
                // becomes the warning text.
                if (nomenclatureCode.equals(Util.get(ware, "nomenclatureExciseGoods")) && liabilityDate.equals(Util.get(ware, "dateOfExciseGoods"))) {
                    // A sign of true requires a mark count, and a sign of false requires the count
                    // to be empty; a null errorMsg means the pair is consistent.
                    if (Util.get(ware, "signOfExciseGoods").equals(true) && IsEmptyProcedures.isEmptyOrNull(ware, "exciseCount")) {
                        errorMsg = "Обратите внимание. Для подакцизного товара количество акцизных марок должно быть заполнено.";
                    }
                    else if (Util.get(ware, "signOfExciseGoods").equals(false) && !IsEmptyProcedures.isEmptyOrNull(ware, "exciseCount")) {
                        errorMsg = "Обратите внимание. Поле количество акцизных марок должно быть не заполнено.";
                    }
                }
                else {
                    errorMsg = SqlProcedures.setSignOfExcise(ware, nomenclatureCode, liabilityDate, true);
                }
            }
            else {
                errorMsg = SqlProcedures.setSignOfExcise(ware, nomenclatureCode, liabilityDate, true);
            }

            // Inconsistencies here are reported as warnings under СД.9-2.1, so they do not block
            // the declaration by themselves.
            if (errorMsg != null)
                registerWarning("Графа 9-2. " + errorMsg, "exciseCount", "СД.9-2.1");
        }

        // This range check runs for every procedure whenever a count is present; per the message,
        // 0 is rejected, 1 passes and 100000000 is rejected.
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "exciseCount") && IsEmptyProcedures.isNotIntegerOrNotInRange(ware, "exciseCount", 0, false, 99999999, true))
            registerError("Графа 9-2. Поле должно содержать целое значение, больше нуля, но меньше либо равно 99999999.",
                        "exciseCount", "СД.9-2.2");
    }

    /**
     * Проверяет поле "Графа 13".
     */
    private void validateCorrectionReason(Instance ware, Map<String, Object> context, Type decl, Instance declaration,
                Date declarationDate)
    {
        // A correction base is required and checked against its classifier only when the
        // correction kind is "КС"; other kinds, or no kind, skip Графа 13 entirely.
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "CorrectionKind")) {
            if (EqualsProcedures.isEquals(declaration, "CorrectionKind", "КС")) {
                validateRequiredField(ware, "Графа 13", "СД.13.1", "correctionBase.code");
                validateClassifierCodeField(context, decl, declarationDate, ware, "Графа 13", "СД.13.2", "correctionBase");
            }
        }
    }

    /**
     * Проверяет поле "Графа 11" и "Графа 12".
     */
    private void validateOriginCountry(Instance ware, Map<String, Object> context, Type decl, Date declarationDate)
    {
        // The short name and the alpha-2 code are checked separately so each missing part is
        // reported under its own box, then the country is matched against the classifier.
        validateRequiredFields(ware, "Графа 11", "СД.11.1", "country.short");
        validateRequiredFields(ware, "Графа 12", "СД.12.1", "country.alpha2");
        validateCountryFields(context, decl, declarationDate, ware, "Графа 11", "СД.11.2", "country");
    }

    /**
     * Проверяет поле "Графа 17".
     */
    private void validateDestinationCountry(Instance ware, Map<String, Object> context, Type decl,
    			Instance declaration, Date declarationDate)
    {
        // The alpha-2 code, short name and region code are passed together to the shared
        // required-fields check under one error code.
        validateRequiredFields(ware, "Графа 17", "СД.17.1", "DestinationCountry.alpha2", "DestinationCountry.short",
                    "DestinationCountryRegion.code");
        validateCountryFields(context, decl, declarationDate, ware, "Графа 17", "СД.17.2", "DestinationCountry");

        // A region code of "000" skips the classifier lookup, so it is accepted as a no-region
        // value without a classifier entry.
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "DestinationCountryRegion.code")
                    && !"000".equals(Util.get(ware, "DestinationCountryRegion.code")))
            validateClassifierCodeField(context, decl, declarationDate, ware, "Графа 17", "СД.17.3",
                        "DestinationCountryRegion");

        // For export ("ЭК"), the destination must be one of the four partner countries; any other
        // procedure is treated as import and the destination must be BY.
        if ("ЭК".equals(Util.get(declaration, "customsProcedure"))) {
            if (!IsEmptyProcedures.isEmptyOrNull(ware, "DestinationCountry.alpha2")
                        && !EqualsProcedures.isExistsAtLeastOneValue(ware, "DestinationCountry.alpha2", new String[] { "RU", "KZ", "AM", "KG" }))
                registerError("Графа 17. Для экспортной статистики страна назначения должна быть Армения, Казахстан, Кыргызстан или Россия.",
                            "DestinationCountry.alpha2", "СД.17.4");
        }
        else {
            // The empty check avoids a second error on a code that the required check has already
            // reported.
            if (!IsEmptyProcedures.isEmptyOrNull(ware, "DestinationCountry.alpha2") && !EqualsProcedures.isEquals(ware, "DestinationCountry.alpha2", "BY"))
                registerError("Графа 17. Для импортной статистики страна назначения должна быть Беларусь.",
                            "DestinationCountry.alpha2", "СД.17.5");
        }

    }

    /**
     * Проверяет поле "Графа 10".
     */
    private void validateDispatchCountry(Instance ware, Map<String, Object> context, Type decl,
                Instance declaration, Date declarationDate)
    {
        validateRequiredFields(ware, "Графа 10", "СД.10.1", "DispatchCountry.alpha2", "DispatchCountry.short",
                    "DispatchCountryRegion.code");
        validateCountryFields(context, decl, declarationDate, ware, "Графа 10", "СД.10.2", "DispatchCountry");

        if (!IsEmptyProcedures.isEmptyOrNull(ware, "DispatchCountryRegion.code")
                    && !"000".equals(Util.get(ware, "DispatchCountryRegion.code")))
            validateClassifierCodeField(context, decl, declarationDate, ware, "Графа 10", "СД.10.3",
                        "DispatchCountryRegion");

        // Mirrors the destination rule with the roles swapped: export ships from BY, import
        // arrives from one of the four partner countries; unlike Графа 17, there is no emptiness
        // test before these comparisons.
        if ("ЭК".equals(Util.get(declaration, "customsProcedure"))) {
            if (!EqualsProcedures.isEquals(ware, "DispatchCountry.alpha2", "BY"))
                registerError("Графа 10. Для экспортной статистики страна отправления должна быть Беларусь.",
                            "DispatchCountry.alpha2", "СД.10.4");
        }
        else {
            if (!EqualsProcedures.isExistsAtLeastOneValue(ware, "DispatchCountry.alpha2", new String[] { "RU", "KZ", "AM", "KG" }))
                registerError("Графа 10. Для импортной статистики страна отправления должна быть Армения, Казахстан, Кыргызстан или Россия.",
                            "DispatchCountry.alpha2", "СД.10.5");
        }
    }

    /**
     * Проверяет поле "Графа 21-1 и 21-2".
     */
    private void validateInvoiceCost(Instance ware, Map<String, Object> context, Type decl,
                Instance declaration, Date declarationDate)
    {

        // validateRequiredField returns true when the field is filled, so the currency classifier
        // and code-date checks run only on a present code.
        if (validateRequiredField(ware, "Графа 21-1", "СД.21-1.1", "currencyCode.alpha3")) {
            validateCurrencyFields(context, decl, declarationDate, ware, "Графа 21-1", "СД.21-1.2",
                        "currencyCode");

            // Correction declarations skip the BYR cutoff rule; for others, a filling date on or
            // after the cutoff with code BYR is an error, and "BYN" is passed as the suggested
            // value.
            if (IsEmptyProcedures.isEmptyOrNull(declaration, "CorrectionKind")) {
                if (declarationDate != null && !declarationDate.before(Util.getDate("01.07.2016"))
                            && "BYR".equals(Util.get(ware, "currencyCode.alpha3"))) {
                    registerError(
                                "Графа 21-1. С 01.07.2016г. для белорусского рубля должен указываться код валюты \"BYN\".",
                                "currencyCode.alpha3", "СД.21-1.3", "BYN");
                }
            }
        }

        if (validateRequiredField(ware, "Графа 21-2", "СД.21-2.1", "invoiceCost")) {
            // A BYR cost must be numeric and at least 1; for example, 0.5 is rejected.
            if ("BYR".equals(Util.get(ware, "currencyCode.alpha3"))) {
                if (IsEmptyProcedures.lessThenOrNotNumber(ware, "invoiceCost", 1))
                    registerError(
                                "Графа 21-2. Поле \"Стоимость товара\" должно содержать целое положительное значение для кода валюты \"BYR\".",
                                "invoiceCost", "СД.21-2.2");
            }
            else {
                // For other currencies the cost must be above zero and have a scale, as computed
                // by MathUtil.getScale, of at most 2; a cost of 0 fails the first test.
                Double invoiceCost = (Double) Util.get(ware, "invoiceCost");
                int numOfDigits = MathUtil.getScale(invoiceCost);
                if (invoiceCost <= 0 || numOfDigits > 2)
                    registerError(
                                "Графа 21-2. Поле \"Стоимость товара\" должно содержать положительное значение, с точностью не более 2-х знаков после запятой.",
                                "invoiceCost", "СД.21-2.3");
            }
        }
    }

    /**
     * Проверяет связные поля "Код дополнительной единицы измерения" и "Количество в дополнительной единице
     * измерения".
     */
    private void validateAdditionalMeasureUnit(Instance ware, Map<String, Object> context, Type decl,
                Date declarationDate, Date liabilityDate)
    {
        // The commodity is looked up by the item's code as of the liability date; if nothing is
        // found, the unit consistency checks are skipped and only the generic checks below run.
        Instance nomenclature = ClassifierProcedures.getValidNomenclatureByCode(context, decl, (String) Util.get(ware,
                    "nomenclature.code"), liabilityDate);

        if (nomenclature != null) {
            // A unit code on the commodity means an additional unit is mandatory and must equal
            // it; no unit code means the item must leave the additional unit empty.
            String unitCodeNom = (String) Util.get(nomenclature, "unitCode");
            if (unitCodeNom != null) {
                if (IsEmptyProcedures.isEmptyOrNull(ware, "unitAdd.code"))
                    registerError(
                                "Графа 20. Согласно ТН ВЭД должно быть указано количество товара в доп. единице измерения (код "
                                            + unitCodeNom + ")", "unitAdd.code", "СД.20.1");
                else if (!unitCodeNom.equals(Util.get(ware, "unitAdd.code")))
                    registerError(
                                "Графа 20. Поле \"Код единицы измерения\" должно соответствовать ТН ВЭД (код "
                                            + unitCodeNom + ")", "unitAdd.code", "СД.20.2");
            }
            else if (!IsEmptyProcedures.isEmptyOrNull(ware, "unitAdd.code"))
                registerError(
                            "Графа 20. Согласно ТН ВЭД количество товара в доп. единице измерения не заполняется",
                            "unitAdd.code", "СД.20.3");
        }

        // The short name, code and amount of the additional unit are checked as a linked group,
        // then the unit is matched against its classifier.
        validateLinkedFields(ware, "Графа 20", "СД.20.4", "unitAdd.short", "unitAdd.code", "unitAmount");
        validateMeasureUnitFields(context, decl, declarationDate, ware, "Графа 20", "СД.20.5", "unitAdd");

        if (!IsEmptyProcedures.isEmptyOrNull(ware, "unitAmount")) {
            // Per the message, codes 715 and 796 are pairs and pieces, which need an amount of at
            // least 1; any other unit takes a positive amount with a scale of at most 2.
            String[] measureUnits = { "715", "796" };
            if (EqualsProcedures.isExistsAtLeastOneValue(ware, "unitAdd.code", measureUnits)) {
                if (IsEmptyProcedures.lessThenOrNotNumber(ware, "unitAmount", 1))
                    registerError(
                                "Графа 20-1. Поле \"Количество товара в доп. ед. измерения\" должно содержать целое положительное значение для единицы измерения \"ПАРЫ\" или \"ШТУКИ\".",
                                "unitAmount", "СД.20.6");
            }
            else {
                Double unitAmount = (Double) Util.get(ware, "unitAmount");
                int numOfDigits = MathUtil.getScale(unitAmount);
                if (unitAmount <= 0 || numOfDigits > 2)
                    registerError(
                                "Графа 20-1. Поле \"Количество товара в доп. ед. измерения\" должно содержать положительное значение, с точностью не более 2-х знаков после запятой.",
                                "unitAmount", "СД.20.7");
            }
        }
    }

    /**
     * Проверяет связные поля "Вес нетто" и "Вес брутто".
     */
    private void validateWeights(Instance ware)
    {
        // The values are read before their required checks, but each comparison runs only inside
        // the branch where that field passed its required check, so the comparisons never use a
        // missing value.
        Double netWeight = (Double) Util.get(ware, "netWeight");
        Double netWeightNoPack = (Double) Util.get(ware, "netWeightNoPack");
        Double grossWeight = (Double) Util.get(ware, "grossWeight");

        // A negative net weight is an error and a zero net weight only a warning, so zero remains
        // allowed.
        if (validateRequiredField(ware, "Графа 18", "СД.18.1", "netWeight")) {
            if (netWeight < 0)
                registerError("Графа 18. Вес нетто должен быть больше либо равен 0.", "netWeight", "СД.18.2");
            else if (netWeight == 0)
                registerWarning("Графа 18. Обратите внимание. Вес нетто равен 0.", "netWeight", "СД.18.3");

            validateWeightFieldScale(ware, "Графа 18", "СД.18.4", "netWeight");

            // Compared with gross only when gross is non-zero; for example, net 12 with gross 10
            // gives warning СД.18.5, while equal weights pass.
            if (!MathUtil.isNullOrZero(grossWeight) && netWeight > grossWeight)
                registerWarning("Графа 18. Вес нетто (" + Format.c(netWeight)
                            + ") должен быть меньше веса брутто (" + Format.c(grossWeight) + ")", "netWeight", "СД.18.5");
        }

        if (validateRequiredField(ware, "Графа 18", "СД.18.6", "netWeightNoPack")) {
            if (netWeightNoPack < 0)
                registerError("Графа 18. Вес нетто без упаковки должен быть больше либо равен 0.", "netWeightNoPack",
                            "СД.18.7");
            else if (netWeightNoPack == 0)
                registerWarning("Графа 18. Обратите внимание. Вес нетто без упаковки равен 0.", "netWeightNoPack",
                            "СД.18.8");

            validateWeightFieldScale(ware, "Графа 18", "СД.18.9", "netWeightNoPack");

            // Net weight without packing is compared with net weight only when net is non-zero;
            // for example, net 5 with 6 without packing warns, while equal values pass.
            if (!MathUtil.isNullOrZero(netWeight) && netWeight < netWeightNoPack)
                registerWarning("Графа 18. Вес нетто без упаковки (" + Format.c(netWeightNoPack)
                            + ") должен быть меньше веса нетто (" + Format.c(netWeight) + ")", "netWeightNoPack", "СД.18.10");
        }

        // Gross weight follows the same pattern: an error below zero, a warning at zero, then the
        // scale check.
        if (validateRequiredField(ware, "Графа 19", "СД.19.1", "grossWeight")) {
            if (grossWeight < 0)
                registerError("Графа 19. Вес брутто должен быть больше либо равен 0.", "grossWeight", "СД.19.2");
            else if (grossWeight == 0)
                registerWarning("Графа 19. Обратите внимание. Вес брутто равен 0.", "grossWeight", "СД.19.3");

            validateWeightFieldScale(ware, "Графа 19", "СД.19.4", "grossWeight");
        }
    }

    /**
     * Проверяет поле "Графа 16".
     */
    private void validateNomenclatureCode(Instance ware, Map<String, Object> context, Type decl, Instance declaration,
                Date liabilityDate)
    {
        // The classifier, description and special-duty checks all need the code, so they run only
        // after the required check passes.
        if (validateRequiredField(ware, "Графа 16", "СД.16.1", "nomenclature.code")) {
            String nomenclatureCode = (String) Util.get(ware, "nomenclature.code");
            // The length test only warns; an 8-character code such as a heading-level code is
            // still checked against the classifier.
            if (nomenclatureCode.length() < 10)
                registerWarning("Обратите внимание. Код товара содержит меньше 10 знаков.",
                            "nomenclature.code", "СД.16.2");
            // The code is validated against the classifier as of the liability date rather than
            // the filling date, matching the lookup used for the additional unit.
            if (validateClassifierCodeField(context, decl, liabilityDate, ware, "Графа 16", "СД.16.3", "nomenclature")) {
                Instance nomenclature = ClassifierProcedures.getValidNomenclatureByCode(context, decl, nomenclatureCode,
                            liabilityDate);
                String desc = (String) Util.get(nomenclature, "longName");
                // A classifier entry whose long name is the placeholder text "В ТН ВЭД
                // ОТСУТСТВУЕТ" counts as not matching, even though the lookup succeeded.
                if ("В ТН ВЭД ОТСУТСТВУЕТ".equals(desc))
                    registerError("Графа 16. Поле \"Код товара\" должно соответствовать классификатору.", "nomenclature.code",
                                "СД.16.4");
            }
            if ("ИМ".equals(Util.get(declaration, "customsProcedure")) && (liabilityDate != null)) {

                // Кэш названий документов о спец. пошлине по паре (код товара, дата)
                Map<UKey, String> m = (Map<UKey, String>) context.get("docMap");
                if (m == null) {
                    m = new HashMap<UKey, String>();
                    context.put("docMap", m);
                }
                String docName;
                UKey key = new UKey(new Object[] { nomenclatureCode, liabilityDate });
                if (m.containsKey(key)) {
                    docName = m.get(key);
                }
                else {
                    docName = SqlProcedures.getSpecialDutyDocumentName(nomenclatureCode, liabilityDate);
                    m.put(key, docName);
                }
                // A non-empty document name means a special duty applies, and it is reported
                // through registerError under СД.16.5.
                if (!StringUtil.isNullOrEmpty(docName))
                    registerError("Обратите внимание. В соответствии с \"" + docName
                                + "\" необходимо заявлять процедуру выпуска для внутреннего потребления с уплатой спец. пошлины.",
                                "nomenclature.code", "СД.16.5");
            }
        }
    }

    /**
     * Проверяет поле "Графы 9".
     */
    private void validateLiabilityDate(Instance ware, Map<String, Object> context, Instance declaration,
                Date declarationDate, Date liabilityDate)
    {
        // Every rule below assumes a filled liability date, which is why all of them sit inside
        // this branch.
        if (validateRequiredField(ware, "Графа 9", "СД.9.1", "liabilityDate")) {

            // In mode "СД", the first item stores its date in the context and every later item
            // must match it; for example, a first item dated the 5th and a second dated the 6th
            // gives error СД.9.2 on the second.
            if ("СД".equals(Util.get(declaration, "customsModeCode"))) {
                Date requiredLiabilityDate = (Date) context.get("requiredLiabilityDate");
                if (requiredLiabilityDate == null)
                    context.put("requiredLiabilityDate", liabilityDate);
                else if (!requiredLiabilityDate.equals(liabilityDate))
                    registerError(
                                "Графа 9. Дата в поле \"Отгрузка/поступление\" должна быть одинакова во всех товарах ("
                                            + Format.c(requiredLiabilityDate) + ").", "liabilityDate", "СД.9.2",
                                requiredLiabilityDate);
            }

            if (declarationDate != null) {
                // A liability date after the filling date is an error; outside mode "ПД" and for
                // non-correction declarations, a gap of more than 7 days also gives a warning.
                if (liabilityDate.after(declarationDate))
                    registerError(
                                "Графа 9. Дата в поле \"Отгрузка/поступление\" (" + Format.c(liabilityDate)
                                            + ") не может быть больше даты заполнения СД (" + Format.c(declarationDate) + ").",
                                "liabilityDate", "СД.9.3");
                if (!"ПД".equals(Util.get(declaration, "customsModeCode"))
                            && IsEmptyProcedures.isEmptyOrNull(declaration, "CorrectionKind")
                            && DatesProcedures.getDaysCountBetweenTwoDates(declarationDate, liabilityDate) > 7)
                    registerWarning(
                                "Графа 9. Обратите внимание. Разность между датой в поле \"Отгрузка/поступление\" ("
                                            + Format.c(liabilityDate) + ") и датой заполнения СД ("
                                            + Format.c(declarationDate)
                                            + ") должна быть не более 7 дней.", "liabilityDate", "СД.9.4");
            }

            // Calendar.MONTH is zero-based (January is 0), so the month stored in the context must
            // use the same convention, and DatesProcedures.getMonthName receives it in that form.
            Integer requiredLiabilityMonth = (Integer) context.get("requiredLiabilityMonth");
            if (requiredLiabilityMonth != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(liabilityDate);
                if (cal.get(Calendar.MONTH) != requiredLiabilityMonth)
                    registerError(
                                "Графа 9. В поле \"Отгрузка/поступление\" должен быть указан месяц "
                                            + DatesProcedures.getMonthName(requiredLiabilityMonth) + ".", "liabilityDate", "СД.9.5");
            }

            // Only presented documents whose mode code starts with "02" and that carry a date take
            // part; the item's liability date must not be earlier than such a document's date.
            Collection<Instance> docs = Util.getCollection(ware, "DTPresentedDocument");
            if (docs != null) {
                for (Instance doc : docs) {
                    if (!IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code")
                                && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                        String codeDoc = (String) Util.get(doc, "PrDocumentModeCode.code");
                        if (codeDoc.startsWith("02")) {
                            Date dateDoc = (Date) Util.get(doc, "prDocumentDate");
                            if (liabilityDate.before(dateDoc)) {
                                registerError("Дата в поле \"Отгрузка/поступление\" (" + Format.c(liabilityDate)
                                            + ") должна быть не меньше, чем дата документа под кодом " + codeDoc
                                            + " (" + Format.c(dateDoc) + ") в графе 22.", "liabilityDate", "СД.9.6");
                                // The loop stops at the first violation, so each item gets at most
                                // one error from this loop.
                                break;
                            }
                        }
                    }
                }
            }
            
            // Дата должна лежать между первым числом предыдущего месяца и датой заполнения СД
            if ("ПД".equals(Util.get(declaration, "customsModeCode")) && !IsEmptyProcedures.isEmptyOrNull(declaration, "declarationDate")) {
                // The window runs from the first day of the month before the filling date up to
                // the filling date; for example, a January filling date gives a window start of 1
                // December of the previous year. The clone keeps the shared declarationDate
                // unchanged for the other checks.
                Date declDate2 = (Date) declarationDate.clone();
                int month = declDate2.getMonth();
                // The day is set to 1 before the month is changed so that a day such as the 31st
                // cannot roll over into the next month when moved into a shorter month.
                declDate2.setDate(1);
                if (month == 0) {
                    int year = declDate2.getYear() - 1;
                    declDate2.setYear(year);
                    declDate2.setMonth(11);
                }
                else
                    declDate2.setMonth(month - 1);
                // Falling outside the window gives a warning, not an error.
                if (declDate2.after(liabilityDate) || liabilityDate.after(declarationDate))
                    registerWarning(
                                "Графа 9. Обратите внимание. Дата в поле \"Отгрузка/поступление (№9)\" не соответствует временному интервалу подачи статистической декларации.",
                                "liabilityDate", "СД.9.6");
            }
        }
    }

    /**
     * Контроль раздела "Представленные документы"
     */
    private void validatePresentedDocumentsPart(Instance ware, Map<String, Object> context, Type containerType)
    {
        // A new nested control is created on each call and given this control's name resolver; its
        // errors are appended to this control's list, so validate returns them as well.
        STPresentedDocumentsControl docsStControl = new STPresentedDocumentsControl();
        errors().addAll(docsStControl.validate(nameResolver(), context, containerType, ware));
    }
}
