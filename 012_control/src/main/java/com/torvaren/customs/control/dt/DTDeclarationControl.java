/*
 * Checks a customs declaration's header fields against rule-coded conditions and gathers the
 * findings through AbstractControl's registerError and registerWarning. validate hands the
 * declaration, classifier map and type to validateDeclarationPart. That method runs the checks in
 * a fixed order, grouped by the numbered boxes in the inline markers. It compares header values
 * with sums and sets taken from the "wares" collection, and looks up classifier entries valid on
 * the declaration date. Subjects, transport, exchange rates, each ware, border office, ware
 * location, deferred payments, guarantees, the filler and calculation details go to separate
 * DT*Control classes, whose error lists are appended to the same errors() list that validate
 * returns.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Every finding lands in the errors() list inherited from AbstractControl, so one instance
 * accumulates the results of every check it runs.
 */
public class DTDeclarationControl extends AbstractControl {

    private static final int WEIGHT_SCALE = 6;
    /**
     * Scale used when rounding the invoice-cost totals and each ware's invoice cost before
     * comparison.
     */
    private static final int COST_SCALE = 2;
    private static final int CURRENCY_SCALE = 4;

    /**
     * Entry point: runs the full header validation and then returns the accumulated errors() list,
     * which by then also holds everything the delegated sub-controls reported.
     */
    @Override
    public List<ControlError> validate(final Map<String, Object> classifiers, final Type type,
            final Instance in) {
        validateDeclarationPart(in, classifiers, type);
        return errors();
    }

    /**
     * Валидация документа. Общие проверки, относящиеся к уровню заголовочной части документа
     * 
     */
    protected void validateDeclarationPart(Instance declaration,
            Map<String, Object> classifiers, Type type) {
        // The declaration date is read once here and reused as the reference date for every
        // classifier, country and currency lookup below.
        Date declarationDate = (Date) Util.get(declaration, "declarationDate");
        // Non-null only for the declaration kind tested in getVdtDate, and only when the first
        // ware's first preceding document carries a parsable date; it drives the rate-date check
        // further down.
        Date vdtDate = getVdtDate(declaration);

        // A correction of the escaped kind requires a correction registration number; other kinds
        // leave the field optional.
        if (EqualsProcedures.isEquals(declaration, "CorrectionKind", "\u041f\u0412")) {
            validateRequiredFields(declaration, "", "\u0414\u0422.\u041a.1", "CorrectionRegNum");
        }

        // The structure is only checked when a number is present. The parts list describes the
        // expected layout: a customs office code, a slash, day, month and two-digit year, a slash,
        // and a seven-part number.
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "CorrectionRegNum")) {
            validateFieldStructure(classifiers, declaration, "", "\u0414\u0422.\u041a.2", "CorrectionRegNum",
                    "pto5OnDocDate", "/", "ddSimple", "mmSimple", "yySimple", "/", "number7");
        }

        // Subjects and specifications are checked before the box 5 ware-count rules, so their
        // messages come first in the result list.
        validateSubjects(classifiers, type, declaration);

        validateSpecifications(declaration);

        // 5
        int waresCount = Util.getCollectionSize(declaration, "wares");
        // The ware count must lie in 1..999. An empty or missing collection gives the first error,
        // and 1000 or more gives the second.
        if (waresCount == 0) {
            registerError(
                    "\u0413\u0440\u0430\u0444\u0430 5. \u0414\u0435\u043a\u043b\u0430\u0440\u0430\u0446\u0438\u044f \u0434\u043e\u043b\u0436\u043d\u0430 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u043d\u0435 \u043c\u0435\u043d\u0435\u0435 \u043e\u0434\u043d\u043e\u0433\u043e \u0442\u043e\u0432\u0430\u0440\u0430.",
                    "wareAmount", "\u0414\u0422.5.1");
        } else if (waresCount > 999) {
            registerError(
                    "\u0413\u0440\u0430\u0444\u0430 5. \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0442\u043e\u0432\u0430\u0440\u043e\u0432 \u043d\u0435 \u0434\u043e\u043b\u0436\u043d\u043e \u043f\u0440\u0435\u0432\u044b\u0448\u0430\u0442\u044c 999.",
                    "wareAmount", "\u0414\u0422.5.2");
        }

        // 6
        if (EqualsProcedures.isExistsAtLeastOneValueInSet(declaration,
                "PrecedingCustomsModeCode.code", "wares", new String[] { "00", "80" })) {
            // Box 6 is required when any ware's preceding customs mode code is "00" or "80", and
            // must be empty otherwise.
            validateRequiredFields(declaration, "\u0413\u0440\u0430\u0444\u0430 6", "\u0414\u0422.6.1", "placeCount");
        } else {
            validateEmptyFields(declaration, "\u0413\u0440\u0430\u0444\u0430 6", "\u0414\u0422.6.2", "placeCount");
        }

        // Total of the wares' pakageQuantity values, compared below against the header placeCount.
        BigDecimal pakageQuantitySum = SumProcedures.getSumOfIntegerFieldsInSet(declaration,
                "wares", "pakageQuantity");

        // Checked only when placeCount is filled. If it is filled while the box 6 rule above
        // demanded it empty, both findings are reported.
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "placeCount")) {
            // placeCount is cast to Integer, so a value stored with any other type would throw
            // ClassCastException here.
            BigDecimal placeCount = new BigDecimal((Integer) Util.get(declaration, "placeCount"));
            // A larger ware sum is an error and a smaller one only a warning. For example,
            // placeCount 10 with a sum of 12 is an error, with 8 a warning, and with 10 nothing.
            if (pakageQuantitySum.compareTo(placeCount) > 0) {
                registerError("\u0413\u0440\u0430\u0444\u0430 6. \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043c\u0435\u0441\u0442 ( = "
                        + Format.c(placeCount.intValue())
                        + ") \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u043d\u0435 \u043c\u0435\u043d\u044c\u0448\u0435, \u0447\u0435\u043c \u0441\u0443\u043c\u043c\u0430 \u0433\u0440\u0443\u0437\u043e\u0432\u044b\u0445 \u043c\u0435\u0441\u0442 \u0432 \u0442\u043e\u0432\u0430\u0440\u0430\u0445 (\u0433\u0440\u0430\u0444\u0430 31.2) ( = "
                        + Format.c(pakageQuantitySum.intValue()) + ").", "placeCount", "\u0414\u0422.6.4");
            } else if (pakageQuantitySum.compareTo(placeCount) != 0) {
                registerWarning("\u0413\u0440\u0430\u0444\u0430 6. \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043c\u0435\u0441\u0442 ( = "
                        + Format.c(placeCount.intValue())
                        + ") \u043d\u0435 \u0440\u0430\u0432\u043d\u043e \u0441\u0443\u043c\u043c\u0435 \u0433\u0440\u0443\u0437\u043e\u0432\u044b\u0445 \u043c\u0435\u0441\u0442 \u0432 \u0442\u043e\u0432\u0430\u0440\u0430\u0445 (\u0433\u0440\u0430\u0444\u0430 31.2) ( = "
                        + Format.c(pakageQuantitySum.intValue()) + ").", "placeCount", "\u0414\u0422.6.5");
            }
        }

        // 7
        validateClassifierCodeField(classifiers, type, null, declaration, "\u0413\u0440\u0430\u0444\u0430 7", "\u0414\u0422.7.1",
                "DeclarationKind");

        // 11
        boolean isCashOrDimes = EqualsProcedures.isAllEqualsAtLeastOneValueInSet(declaration,
                "nomenclature.code", "wares", new String[] { "4907003000", "7118900000" });

        // isCashOrDimes is true when isAllEqualsAtLeastOneValueInSet reports that the wares'
        // nomenclature codes match the two listed codes. In that case the trade country and region
        // must be empty; otherwise both are required.
        if (isCashOrDimes) {
            validateEmptyFields(declaration, "\u0413\u0440\u0430\u0444\u0430 11", "\u0414\u0422.11.1", "TradeCountry.alpha2",
                    "TradeCountryRegion.code");
        } else {
            validateRequiredFields(declaration, "\u0413\u0440\u0430\u0444\u0430 11", "\u0414\u0422.11.2", "TradeCountry.alpha2",
                    "TradeCountryRegion.code");
        }
        // The country classifier check runs whichever branch above applied.
        validateCountryFields(classifiers, type, declarationDate, declaration, "\u0413\u0440\u0430\u0444\u0430 11",
                "\u0414\u0422.11.3", "TradeCountry");

        // A region code of "000" is accepted without a classifier lookup, and so is an empty one.
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "TradeCountryRegion.code")
                && !"000".equals(Util.get(declaration, "TradeCountryRegion.code"))) {
            validateClassifierCodeField(classifiers, type, declarationDate, declaration,
                    "\u0413\u0440\u0430\u0444\u0430 11", "\u0414\u0422.11.4", "TradeCountryRegion");
        }

        // 12

        if (Util.isAvailable(declaration.getType(), "customCost")) {
            // Runs only when the declaration's type defines customCost. The header value may still
            // be null, which the comparison below treats as a mismatch whenever the ware sum is
            // non-zero.
            Double customCost = (Double) Util.get(declaration, "customCost");

            // Ware custom costs are summed and rounded HALF_UP to the default currency scale. For
            // example, a sum of 150.007 at scale 2 becomes 150.01.
            BigDecimal customCostSum = SumProcedures.getSumOfDoubleFieldsInSet(declaration, "wares",
                    "customCost").setScale(CurrencyUtil.getDefaultCurrencyScale(declaration),
                    RoundingMode.HALF_UP);
            // A zero sum, which includes wares with no custom costs at all, means the header box
            // must be left empty.
            if (customCostSum.compareTo(BigDecimal.ZERO) == 0) {
                validateEmptyFields(declaration, "\u0413\u0440\u0430\u0444\u0430 12", "\u0414\u0422.12.1", "customCost");
            } else if (customCost == null
                    || customCostSum.compareTo(new BigDecimal(customCost.doubleValue())
                            .setScale(CurrencyUtil.getDefaultCurrencyScale(declaration),
                                    RoundingMode.HALF_UP)) != 0) {

                // The header value is rounded the same way before comparison, so with a ware sum
                // of 150.007 at scale 2, a header of 150.01 passes and 150.00 fails. The computed
                // sum is also handed to registerError.
                registerError("\u0413\u0440\u0430\u0444\u0430 12. \u0417\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043e\u0431\u0449\u0435\u0439 \u0442\u0430\u043c\u043e\u0436\u0435\u043d\u043d\u043e\u0439 \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0438 "
                        + (customCost == null ? "\u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u043e \u0438" : "("
                                + Format.cc(customCost) + ") \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c")
                        + " \u0440\u0430\u0432\u043d\u043e \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044e \u0441\u0443\u043c\u043c\u044b \u0442\u0430\u043c\u043e\u0436\u0435\u043d\u043d\u044b\u0445 \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0435\u0439 (\u0433\u0440\u0430\u0444\u0430 45) \u043f\u043e \u043a\u0430\u0436\u0434\u043e\u043c\u0443 \u0442\u043e\u0432\u0430\u0440\u0443 (= "
                        + Format.cc(customCostSum.doubleValue()) + ").", "customCost", "\u0414\u0422.12.2",
                        customCostSum.doubleValue());

            } else {
                // Reached only when the header matches a non-zero sum. If the procedure is the
                // escaped one and the mode code is 23 or 10, a warning is still raised for filling
                // the box at all.
                if (EqualsProcedures.isEquals(declaration, "customsProcedure", "\u042d\u041a")
                        && (EqualsProcedures.isEquals(declaration, "CustomsMode.code", "23")
                                || EqualsProcedures
                                        .isEquals(declaration, "CustomsMode.code", "10"))
                        && customCost != null)
                    registerWarning(
                            "\u0413\u0440\u0430\u0444\u0430 12 \u0414\u0422 \u043d\u0435 \u0437\u0430\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f, \u0435\u0441\u043b\u0438 \u0432 \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u0438 \u0442\u043e\u0432\u0430\u0440\u043e\u0432 \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b \u0442\u0430\u043c\u043e\u0436\u0435\u043d\u043d\u044b\u0435 \u043f\u043e\u0448\u043b\u0438\u043d\u044b \u0438 \u043d\u0430\u043b\u043e\u0433\u0438, \u0438\u0441\u0447\u0438\u0441\u043b\u044f\u0435\u043c\u044b\u0435 \u0438\u0441\u0445\u043e\u0434\u044f \u0438\u0437 \u0438\u0445 \u0442\u0430\u043c\u043e\u0436\u0435\u043d\u043d\u043e\u0439 \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0438.",
                            "customCost", "\u0414\u0422.12.3");
            }
        }

        // Dispatch country and region must be empty when the procedure is the escaped one and
        // either the goods are the cash case or no ware has preceding mode "00"; otherwise all
        // three fields are required.
        if ("\u0418\u041c".equals(Util.get(declaration, "customsProcedure"))
                && (isCashOrDimes || !EqualsProcedures.isExistsAtLeastOneValueInSet(declaration,
                        "PrecedingCustomsModeCode.code", "wares", new String[] { "00" }))) {
            validateEmptyFields(declaration, "\u0413\u0440\u0430\u0444\u0430 15", "\u0414\u0422.15.1", "DispatchCountry.alpha2",
                    "DispatchCountry.short", "DispatchCountryRegion.code");
        } else {
            validateRequiredFields(declaration, "\u0413\u0440\u0430\u0444\u0430 15", "\u0414\u0422.15.2", "DispatchCountry.alpha2",
                    "DispatchCountry.short", "DispatchCountryRegion.code");
        }
        // The classifier check on the dispatch country runs regardless of which rule applied
        // above.
        validateCountryFields(classifiers, type, declarationDate, declaration, "\u0413\u0440\u0430\u0444\u0430 15",
                "\u0414\u0422.15.3", "DispatchCountry");

        // As with the trade region, "000" and an empty code skip the classifier lookup.
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "DispatchCountryRegion.code")
                && !"000".equals(Util.get(declaration, "DispatchCountryRegion.code"))) {
            validateClassifierCodeField(classifiers, type, declarationDate, declaration,
                    "\u0413\u0440\u0430\u0444\u0430 15", "\u0414\u0422.15.4", "DispatchCountryRegion");
        }

        // Both origin-country fields are required unless every ware is in the cash case. They
        // share one rule code, so a declaration missing both gets two findings under the same
        // code.
        if (!isCashOrDimes) {
            validateRequiredFields(declaration, "\u0413\u0440\u0430\u0444\u0430 16", "\u0414\u0422.16.1", "originCountry.short");
            validateRequiredFields(declaration, "\u0413\u0440\u0430\u0444\u0430 16", "\u0414\u0422.16.1", "originCountry.alpha2");
        }

        // A filled short name must either be one of the three escaped special values or be found
        // in the country classifier valid on the declaration date.
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "originCountry.short")
                && !EqualsProcedures.isExistsAtLeastOneValue(declaration, "originCountry.short",
                        new String[] { "\u0420\u0410\u0417\u041d\u042b\u0415", "\u041d\u0415\u0418\u0417\u0412\u0415\u0421\u0422\u041d\u0410", "\u0415\u0412\u0420\u041e\u0421\u041e\u042e\u0417" })
                && !ClassifierProcedures.isValidShortNameInCountryTSClassifier(classifiers,
                        declaration, type, "originCountry.short", declarationDate)) {
            registerError("\u0413\u0440\u0430\u0444\u0430 16. \u041f\u043e\u043b\u0435 \""
                    + Util.getSimpleDescription(declaration, "originCountry.short")
                    + "\" \u0434\u043e\u043b\u0436\u043d\u043e \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u043a\u043b\u0430\u0441\u0441\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u0443.", "originCountry.short",
                    "\u0414\u0422.16.2");
        }

        // Checks that the header origin country agrees with whether the wares share a single
        // origin.
        validateOriginCountryInWares(declaration);

        // Same escaped procedure code as the dispatch-country rule, but here the exemption applies
        // when no ware has preceding mode "77" or "78".
        if ("\u0418\u041c".equals(Util.get(declaration, "customsProcedure"))
                && (isCashOrDimes || !EqualsProcedures.isExistsAtLeastOneValueInSet(declaration,
                        "PrecedingCustomsModeCode.code", "wares", new String[] { "77", "78" }))) {
            validateEmptyFields(declaration, "\u0413\u0440\u0430\u0444\u0430 17", "\u0414\u0422.17.1", "DestinationCountry.alpha2",
                    "DestinationCountry.short", "DestinationCountryRegion.code");
        } else {
            validateRequiredFields(declaration, "\u0413\u0440\u0430\u0444\u0430 17", "\u0414\u0422.17.2", "DestinationCountry.alpha2",
                    "DestinationCountry.short", "DestinationCountryRegion.code");
        }

        // Classifier check on the destination country, independent of the required or empty rule
        // above.
        validateCountryFields(classifiers, type, declarationDate, declaration, "\u0413\u0440\u0430\u0444\u0430 17",
                "\u0414\u0422.17.3", "DestinationCountry");

        // "000" or an empty destination region code skips the classifier check.
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "DestinationCountryRegion.code")
                && !"000".equals(Util.get(declaration, "DestinationCountryRegion.code"))) {
            validateClassifierCodeField(classifiers, type, declarationDate, declaration,
                    "\u0413\u0440\u0430\u0444\u0430 17", "\u0414\u0422.17.4", "DestinationCountryRegion");
        }

        // Transport checks run between the country boxes and box 19, so their messages are ordered
        // there.
        validateTransportPart(declaration, classifiers, type);

        // 19
        if (validateRequiredField(declaration, "\u0413\u0440\u0430\u0444\u0430 19", "\u0414\u0422.19.1", "containerIndicator")) {
            // hasContainers is true when some ware has a non-empty DTContainerNumber collection.
            // The block runs only when validateRequiredField reports containerIndicator as
            // present.
            boolean hasContainers = !IsEmptyProcedures.isEmptySetInSet(declaration, "wares",
                    "DTContainerNumber");
            // Boolean.FALSE.equals and Boolean.TRUE.equals keep a null or non-Boolean value out of
            // both branches, so such a value falls through to the last error.
            if (Boolean.FALSE.equals(Util.get(declaration, "containerIndicator"))) {
                // The flag says no containers, but a ware lists some. Boolean.TRUE is passed along
                // with the error.
                if (hasContainers)
                    registerError(
                            "\u0413\u0440\u0430\u0444\u0430 19 \"\u041a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440\" \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \"0\", \u0445\u043e\u0442\u044f \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0442 \u0442\u043e\u0432\u0430\u0440\u044b, \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0430\u0435\u043c\u044b\u0435 \u0432 \u043a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440\u0435.",
                            "containerIndicator", "\u0414\u0422.19.3", Boolean.TRUE);
            } else if (Boolean.TRUE.equals(Util.get(declaration, "containerIndicator"))) {
                // The flag says containers are used, but no ware lists one. Boolean.FALSE is
                // passed along with the error.
                if (!hasContainers)
                    registerError(
                            "\u0413\u0440\u0430\u0444\u0430 19 \"\u041a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440\" \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \"1\", \u0445\u043e\u0442\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u044e\u0442 \u0442\u043e\u0432\u0430\u0440\u044b, \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0430\u0435\u043c\u044b\u0435 \u0432 \u043a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440\u0435.",
                            "containerIndicator", "\u0414\u0422.19.4", Boolean.FALSE);
            } else {
                // Reached when the indicator holds something other than a Boolean.
                registerError(
                        "\u0413\u0440\u0430\u0444\u0430 19 \"\u041a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440\" \u0434\u043e\u043b\u0436\u043d\u0430 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \"0\" \u0438\u043b\u0438 \"1\".",
                        "containerIndicator", "\u0414\u0422.19.2");
            }
        }

        // Delivery terms are checked before the currency boxes; the no-outlays test inside reads
        // the exchange rate and ratio without first validating them.
        validateDeliveryTerms(classifiers, type, declaration, declarationDate);

        // 22
        if (validateRequiredField(declaration, "\u0413\u0440\u0430\u0444\u0430 22", "\u0414\u0422.22.1", "currency.alpha3")) {
            // The currency classifier check runs only when the alpha-3 code is present, avoiding a
            // second finding on an empty field.
            validateCurrencyFields(classifiers, type, declarationDate, declaration, "\u0413\u0440\u0430\u0444\u0430 22",
                    "\u0414\u0422.22.2", "currency");
        }

        // Runs only when the type defines totalCost. Unlike box 12, a zero ware sum still demands
        // a matching header value.
        if (Util.isAvailable(declaration.getType(), "totalCost")) {
            Double totalCost = (Double) Util.get(declaration, "totalCost");

            // Ware invoice costs are summed and rounded HALF_UP to two places. For example, a sum
            // of 10.125 becomes 10.13.
            BigDecimal invoiceCostSum = SumProcedures.getSumOfDoubleFieldsInSet(declaration,
                    "wares", "invoiceCost").setScale(COST_SCALE, BigDecimal.ROUND_HALF_UP);

            // The header value goes through new BigDecimal(double) and the same rounding. A header
            // of 10.13, whose binary value is slightly below 10.13, still rounds to 10.13 and
            // matches.
            if (totalCost == null
                    || invoiceCostSum.compareTo(new BigDecimal(totalCost.doubleValue()).setScale(
                            COST_SCALE, BigDecimal.ROUND_HALF_UP)) != 0) {
                registerError(
                        "\u0413\u0440\u0430\u0444\u0430 22. \u0417\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043e\u0431\u0449\u0435\u0439 \u0444\u0430\u043a\u0442\u0443\u0440\u043d\u043e\u0439 \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0438 "
                                + (totalCost == null ? "\u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u043e \u0438"
                                        : "(" + Format.cc(totalCost) + ") \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c")
                                + " \u0440\u0430\u0432\u043d\u043e \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044e \u0441\u0443\u043c\u043c\u044b \u0444\u0430\u043a\u0442\u0443\u0440\u043d\u044b\u0445 \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0435\u0439 (\u0433\u0440\u0430\u0444\u0430 42) \u043f\u043e \u043a\u0430\u0436\u0434\u043e\u043c\u0443 \u0442\u043e\u0432\u0430\u0440\u0443 (= "
                                + Format.cc(invoiceCostSum.doubleValue()) + ").", "totalCost",
                        "\u0414\u0422.22.3", invoiceCostSum.doubleValue());
            }
        }

        // Applies only when a preceding-document date was parsed and it is not before the fixed
        // cutoff.
        if (vdtDate != null && !vdtDate.before(Util.getDate("01.01.2018"))) {
            Date applyRateDate = (Date) Util.get(declaration, "applyRateDate");

            // Date.equals compares exact millisecond instants, so an applyRateDate on the same day
            // but with a different time of day still fails.
            if (applyRateDate == null || !applyRateDate.equals(vdtDate)) {
                registerError(
                        "\u0414\u0430\u0442\u0430 \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u0441\u0442\u0430\u0432\u043a\u0438 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442 \u0441 \u0434\u0430\u0442\u043e\u0439 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u043f\u0440\u0435\u0434\u0448\u0435\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0433\u043e \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430.",
                        "applyRateDate", "\u0414\u0422.23.6");
            }
        }

        // Rate and ratio of box 23 are checked here, then the separate exchange-rate control adds
        // its findings.
        validateCurrencyExchange(classifiers, type, declaration, declarationDate);
        validateExchangeRates(declaration, classifiers, type);

        // Classifier lookup follows only when the required check passes, so a missing deal
        // operation code yields one finding rather than two.
        if (validateRequiredField(declaration, "\u0413\u0440\u0430\u0444\u0430 24", "\u0414\u0422.24.1", "dealOperation.code"))
            validateClassifierCodeField(classifiers, type, declarationDate, declaration,
                    "\u0413\u0440\u0430\u0444\u0430 24", "\u0414\u0422.24.2", "dealOperation");

        // Same pattern for the deal feature code: presence first, then a classifier lookup on the
        // declaration date.
        if (validateRequiredField(declaration, "\u0413\u0440\u0430\u0444\u0430 24", "\u0414\u0422.24.3", "DealFeature.code")) {
            validateClassifierCodeField(classifiers, type, declarationDate, declaration,
                    "\u0413\u0440\u0430\u0444\u0430 24", "\u0414\u0422.24.4", "DealFeature");
        }

        // The remaining areas are delegated in this order, and their errors are appended in the
        // same order after the header findings.
        validateBorderCustomsOffice(declaration, classifiers, type);
        validateWareLocation(declaration, classifiers, type);
        // Per-ware checks plus the one-time privilege warning, all inside a "wares" section.
        validateWares(declaration, classifiers, type);
        // Cross-ware rule on intellectual property signs, run after the individual ware checks.
        validateIPO(declaration, classifiers, type);
        validateDelayPayments(declaration, classifiers, type);
        validateGuarantee(declaration, classifiers, type);
        validateFilledPerson(classifiers, type, declaration);
        validateCalculationDetails(declaration, classifiers, type);

    }

    /**
     * Compares the wares' country.alpha2 values with the header origin short name. Mixed countries
     * require the escaped special value, and a single country forbids it.
     */
    private void validateOriginCountryInWares(Instance declaration) {
        // Holds the first non-null ware country found so far. While it is still null, each ware's
        // country simply replaces it, so leading wares without a country are never compared.
        String originCountry = null;
        // The collection is iterated without a null check, so a null result from
        // Util.getCollection would throw NullPointerException here.
        Collection<Instance> wares = Util.getCollection(declaration, "wares");

        // For countries "AA", "AA", "BB", the third ware differs from the stored "AA", so the
        // mismatch branch runs. A later ware with no country also counts as a mismatch once a
        // country is stored.
        for (Instance ware : wares) {
            if (originCountry == null) {
                originCountry = (String) Util.get(ware, "country.alpha2");
            } else if (!originCountry.equals(Util.get(ware, "country.alpha2"))) {
                // On a mismatch the header must hold the special escaped value that marks
                // differing origins; anything else is an error.
                if (!"\u0420\u0410\u0417\u041d\u042b\u0415".equals(Util.get(declaration, "originCountry.short"))) {
                    registerError(
                            "\u0413\u0440\u0430\u0444\u0430 16. \u041f\u043e\u043b\u0435 \""
                                    + Util.getSimpleDescription(declaration,
                                            "originCountry.short")
                                    + "\" \u0434\u043e\u043b\u0436\u043d\u043e \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \"\u0420\u0410\u0417\u041d\u042b\u0415\".",
                            "originCountry.short", "\u0414\u0422.16.3");
                }
                // Stops at the first mismatch, so at most one mismatch finding is raised and the
                // uniform-country check below is skipped.
                return;
            }
        }

        // Reached only when no mismatch was found, meaning all compared wares share one country or
        // none has one. The special value is then wrong, and the message names that country or
        // says it is unfilled.
        if ("\u0420\u0410\u0417\u041d\u042b\u0415".equals(Util.get(declaration, "originCountry.short"))) {
            registerError(
                    "\u0413\u0440\u0430\u0444\u0430 16. \u041f\u043e\u043b\u0435 \""
                            + Util.getSimpleDescription(declaration, "originCountry.short")
                            + "\" \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435\"\u0420\u0410\u0417\u041d\u042b\u0415\", \u0445\u043e\u0442\u044f \u0432\u043e \u0432\u0441\u0435\u0445 \u0442\u043e\u0432\u0430\u0440\u0430\u0445 \u0441\u0442\u0440\u0430\u043d\u0430 \u043f\u0440\u043e\u0438\u0441\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u044f "
                            + (StringUtil.isNullOrEmpty(originCountry) ? "\u043d\u0435 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u0430."
                                    : "= \"" + originCountry + "\".") + "", "originCountry.short",
                    "\u0414\u0422.16.4");
        }

    }

    /**
     * Валидация заголовка - Курс валюты по отношению к валюте страны назначения (графа 23)
     * 
     * @param classifiers
     * @param type
     * @param declaration
     */
    protected void validateCurrencyExchange(Map<String, Object> classifiers, Type type,
            Instance declaration, Date declarationDate) {

        // Skipped for declarations that Util.isVdt accepts. Otherwise it needs the rate field to
        // be present and a currency alpha-3 code to compare against.
        if (!Util.isVdt(declaration)
                && validateRequiredField(declaration, "\u0413\u0440\u0430\u0444\u0430 23", "\u0414\u0422.23.1",
                        "currencyExchange.currency")
                && !IsEmptyProcedures.isEmptyOrNull(declaration, "currency.alpha3")) {
            // Resolves the declared currency's classifier entry by alpha-3 code on the declaration
            // date; a null result silently skips the rate comparison.
            Instance curClassifier = ClassifierProcedures.getCurrencyClassifierByAlpha3(classifiers,
                    declaration, type, "currency.alpha3", declarationDate);
            if (curClassifier != null) {
                // The reference rate is looked up by the classifier entry's "code" value and the
                // declaration date.
                BigDecimal rate = ClassifierProcedures.getCurrencyExchangeRateOnDate(classifiers,
                        type, declarationDate, (String) Util.get(curClassifier, "code"));
                // A missing reference rate is only a warning, so the declaration is not blocked
                // when the rate table has no entry.
                if (rate == null) {
                    registerWarning(
                            "\u0413\u0440\u0430\u0444\u0430 23. \u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u043a\u0443\u0440\u0441 "
                                    + Format.c(Util.get(declaration, "currency.alpha3"))
                                    + " \u0432 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u0438\u043a\u0435 \u043a\u0443\u0440\u0441\u043e\u0432 \u0432\u0430\u043b\u044e\u0442 \u043d\u0430 \u0434\u0430\u0442\u0443 c\u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u0414\u0422.",
                            "currencyExchange.currency", "\u0414\u0422.23.2");
                } else if (rate.compareTo(BigDecimal.valueOf((Double) Util.get(declaration,
                        "currencyExchange.currency"))) != 0) {
                    // BigDecimal.valueOf goes through the double's decimal string, and compareTo
                    // ignores scale, so a declared 2.5 matches a reference 2.50. The reference
                    // rate is passed with the warning.
                    registerWarning(
                            "\u0413\u0440\u0430\u0444\u0430 23. \u041a\u0443\u0440\u0441 "
                                    + Format.c(Util.get(declaration, "currency.alpha3"))
                                    + " \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u043a\u0443\u0440\u0441\u0443 \u044d\u0442\u043e\u0439 \u0432\u0430\u043b\u044e\u0442\u044b \u0432 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u0438\u043a\u0435 \u043a\u0443\u0440\u0441\u043e\u0432 \u0432\u0430\u043b\u044e\u0442 \u043d\u0430 \u0434\u0430\u0442\u0443 c\u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u0414\u0422.",
                            "currencyExchange.currency", "\u0414\u0422.23.3",
                            Double.valueOf(rate.doubleValue()));
                }

            }
        }

        // The ratio check runs independently of the rate check above, including for declarations
        // skipped there.
        if (validateRequiredField(declaration, "\u0413\u0440\u0430\u0444\u0430 23", "\u0414\u0422.23.4", "currencyRatio")
                && !IsEmptyProcedures.isEmptyOrNull(declaration, "currency.alpha3")) {
            String alphaCode = (String) Util.get(declaration, "currency.alpha3");
            Integer ratio = (Integer) Util.get(declaration, "currencyRatio");
            // Expected number of currency units that the rate is quoted for, looked up by alpha-3
            // code and declaration date.
            int standardRatio = CurrencyUtil.getCurrencyExchangeQuantityByAlphaCode(alphaCode,
                    declarationDate);
            // The Integer ratio is unboxed for the comparison. For example, a declared 1 against a
            // standard 100 raises a warning that carries 100.
            if (standardRatio != ratio) {
                registerWarning(
                        "\u0413\u0440\u0430\u0444\u0430 23. \u0414\u043b\u044f \u0432\u0430\u043b\u044e\u0442\u044b \u0441 \u043a\u043e\u0434\u043e\u043c "
                                + alphaCode
                                + " \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u043e\u043b\u044f \"\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0432\u0430\u043b\u044e\u0442\u044b\" \u0440\u0430\u0432\u043d\u043e "
                                + Format.c(ratio)
                                + ". \u041d\u0411 \u0420\u0411 \u0443\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442 \u043a\u0443\u0440\u0441 \u0434\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0439 \u0432\u0430\u043b\u044e\u0442\u044b \u0432 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u0435 "
                                + Format.c(standardRatio) + " \u0435\u0434.", "currencyRatio", "\u0414\u0422.23.5",
                        standardRatio);
            }
        }

    }

    /**
     * Валидация заголовка - Количество спецификаций и листов спецификаций (графа 4)
     * 
     * @param declaration
     */
    protected void validateSpecifications(Instance declaration) {
        // Both count fields are passed together to validateLinkedFields as one linked pair.
        validateLinkedFields(declaration, "\u0413\u0440\u0430\u0444\u0430 4", "\u0414\u0422.4.1", "specificationCount",
                "specListCount");

        // The range checks need specListCount; if it is empty, neither check runs.
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "specListCount")) {
            // Both counts are stored as Short; a negative sheet count is an error.
            if ((Short) Util.get(declaration, "specListCount") < 0) {
                registerError(
                        "\u0413\u0440\u0430\u0444\u0430 4. \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043b\u0438\u0441\u0442\u043e\u0432 \u0441\u043f\u0435\u0446\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0439 \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u0431\u043e\u043b\u044c\u0448\u0435 \u043b\u0438\u0431\u043e \u0440\u0430\u0432\u043d\u043e 0.",
                        "specListCount", "\u0414\u0422.4.2");
            }

            // The specification count must be non-negative and no larger than the sheet count. For
            // example, 3 sheets with 5 specifications is an error, and 3 with 3 passes.
            if (!IsEmptyProcedures.isEmptyOrNull(declaration, "specificationCount")
                    && ((Short) Util.get(declaration, "specificationCount") < 0 || (Short) Util
                            .get(declaration, "specListCount") < (Short) Util.get(declaration,
                            "specificationCount"))) {
                registerError(
                        "\u0413\u0440\u0430\u0444\u0430 4. \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0441\u043f\u0435\u0446\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0439 \u0434\u043e\u043b\u0436\u043d\u043e \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u043d\u0435\u043e\u0442\u0440\u0438\u0446\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0435 \u0447\u0438\u0441\u043b\u043e \u043c\u0435\u043d\u044c\u0448\u0435\u0435 \u043b\u0438\u0431\u043e \u0440\u0430\u0432\u043d\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u0443 \u043b\u0438\u0441\u0442\u043e\u0432.",
                        "specificationCount", "\u0414\u0422.4.3");
            }
        }

    }

    /**
     * Валидация заголовка - Код таможенного органа, в котором предполагается завершение действия
     * таможенной процедуры (графа 29)
     * 
     * @param declaration
     * @param classifiers
     * @param type
     */
    protected void validateBorderCustomsOffice(Instance declaration,
            Map<String, Object> classifiers, Type type) {
        // A new sub-control is created per call, so no state carries over between declarations;
        // only its returned errors are kept.
        errors().addAll(
                new DTBorderCustomsOfficeControl().validate(classifiers, type, declaration));
    }

    /**
     * Валидация заголовка - Условия поставки (графа 20)
     * 
     * @param classifiers
     * @param type
     * @param declaration
     */
    private void validateDeliveryTerms(Map<String, Object> classifiers, Type type,
            Instance declaration, Date declarationDate) {
        // When the delivery place holds the same special escaped value used for mixed origins,
        // both delivery-terms codes must be empty and the other box 20 checks are skipped.
        if ("\u0420\u0410\u0417\u041d\u042b\u0415".equals(Util.get(declaration, "deliveryPlace"))) {
            validateEmptyFields(declaration, "\u0413\u0440\u0430\u0444\u0430 20", "\u0414\u0422.20.1", "deliveryTerms.code",
                    "deliveryTermsRB.code");
        } else {

            // Terms code first, then its classifier lookup, then the transport-cost heuristic, all
            // only when the code is present.
            if (validateRequiredField(declaration, "\u0413\u0440\u0430\u0444\u0430 20", "\u0414\u0422.20.2", "deliveryTerms.code")) {
                validateClassifierCodeField(classifiers, type, declarationDate, declaration,
                        "\u0413\u0440\u0430\u0444\u0430 20", "\u0414\u0422.20.3", "deliveryTerms");

                // The heuristic applies only to imports with one of the four listed terms and a
                // non-empty ware list.
                if (DefineDirection.isImport(declaration.getType(), declaration)
                        && EqualsProcedures.isExistsAtLeastOneValue(declaration,
                                "deliveryTerms.code", new String[] { "EXW", "FCA", "FOB", "FAS" })
                        && !IsEmptyProcedures.isEmptySet(declaration, "wares")) {

                    // Если таможенная стоимость каждого товара равна его фактурной стоимости,
                    // пересчитанной по курсу, то транспортные расходы не были добавлены

                    boolean noOutlays = true;
                    // The declared rate and ratio are used to convert each ware's invoice cost.
                    Double curInvoice = (Double) Util.get(declaration, "currencyExchange.currency");
                    Integer curRatio = (Integer) Util.get(declaration, "currencyRatio");

                    // For the default currency no conversion is needed, so rate and ratio are
                    // forced to 1 whatever the declaration holds.
                    if (CurrencyUtil
                            .isDefaultCurrency((String) Util.get(declaration, "currency.code"))) {
                        curInvoice = new Double(1);
                        curRatio = 1;
                    }

                    // A missing or zero rate or ratio skips the whole test, so neither the warning
                    // nor a division by zero can occur.
                    if (curInvoice != null && curInvoice != 0 && curRatio != null && curRatio != 0) {
                        Collection<Instance> wares = Util.getCollection(declaration, "wares");
                        for (Instance ware : wares) {
                            // A ware without either cost ends the scan with noOutlays false, so no
                            // warning is raised.
                            if (IsEmptyProcedures.isEmptyOrNull(ware, "invoiceCost")
                                    || IsEmptyProcedures.isEmptyOrNull(ware, "customCost")) {
                                noOutlays = false;
                                break;
                            } else {
                                Double invoiceCost = (Double) Util.get(ware, "invoiceCost");
                                Double customsCost = (Double) Util.get(ware, "customCost");
                                // The invoice cost is rounded HALF_UP to two places, divided by
                                // the ratio through MathUtil.divideAsIs, multiplied by the rate,
                                // and rounded to the default currency scale. For example, 250.00
                                // with ratio 100 and rate 3.2 gives 8.00 at scale 2.
                                BigDecimal div45total = new BigDecimal(invoiceCost).setScale(
                                        COST_SCALE, BigDecimal.ROUND_HALF_UP);
                                div45total = MathUtil.divideAsIs(div45total, new BigDecimal(
                                        curRatio));
                                div45total = div45total
                                        .multiply(new BigDecimal(curInvoice))
                                        .setScale(
                                                CurrencyUtil
                                                        .getDefaultCurrencyScale(declaration),
                                                BigDecimal.ROUND_HALF_UP);
                                // The custom cost is converted through its decimal string, and
                                // compareTo ignores scale, so a custom cost of 8.0 equals the
                                // computed 8.00. That ware counts as carrying no added transport
                                // costs.
                                if (div45total.compareTo(new BigDecimal(customsCost.toString())) != 0) {
                                    noOutlays = false;
                                    break;
                                }
                            }
                        }

                        // The warning is raised only when every ware's custom cost equals its
                        // converted invoice cost.
                        if (noOutlays) {
                            registerWarning(
                                    "\u041e\u0431\u0440\u0430\u0442\u0438\u0442\u0435 \u0432\u043d\u0438\u043c\u0430\u043d\u0438\u0435. \u0414\u043b\u044f \u0443\u0441\u043b\u043e\u0432\u0438\u044f \u043f\u043e\u0441\u0442\u0430\u0432\u043a\u0438 "
                                            + Format.c(Util.get(declaration,
                                                    "deliveryTerms.code"))
                                            + " \u043d\u0435 \u0432\u043d\u0435\u0441\u0435\u043d\u044b \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u043d\u044b\u0435 \u0440\u0430\u0441\u0445\u043e\u0434\u044b \u0434\u043b\u044f \u0433\u0440\u0430\u0444\u044b 45.",
                                    "deliveryTerms.code", "\u0414\u0422.20.4");
                        }
                    }
                }
            }

            // The second terms code is checked on its own, independent of the first code's
            // outcome.
            if (validateRequiredField(declaration, "\u0413\u0440\u0430\u0444\u0430 20", "\u0414\u0422.20.5", "deliveryTermsRB.code")) {
                validateClassifierCodeField(classifiers, type, declarationDate, declaration,
                        "\u0413\u0440\u0430\u0444\u0430 20", "\u0414\u0422.20.6", "deliveryTermsRB");
            }

            // The delivery place is required when TransferPlace is empty and must be empty when
            // TransferPlace is filled.
            if (IsEmptyProcedures.isEmptyOrNull(declaration, "TransferPlace")) {
                validateRequiredFields(declaration, "\u0413\u0440\u0430\u0444\u0430 20", "\u0414\u0422.20.7", "deliveryPlace");
            } else {
                validateEmptyFields(declaration, "\u0413\u0440\u0430\u0444\u0430 20", "\u0414\u0422.20.8", "deliveryPlace");
            }
        }

    }

    /**
     * Валидация заголовка - Сведения о лице, заполнившем декларацию (графа 54)
     * 
     * @param classifiers
     * @param type
     * @param declaration
     */
    private void validateFilledPerson(Map<String, Object> classifiers, Type type,
            Instance declaration) {
        // Delegates the box 54 checks to a fresh DTFilledPersonControl and appends its errors.
        errors().addAll(
                new DTFilledPersonControl().validate(classifiers, type, declaration));
    }

    /**
     * Валидация заголовка - Сведения о лицах ДТ
     * 
     * @param classifiers
     * @param type
     * @param declaration
     */
    protected void validateSubjects(Map<String, Object> classifiers, Type type,
            Instance declaration) {
        // Delegates the subject checks to a fresh DTSubjectControl and appends its errors.
        errors().addAll(
                new DTSubjectControl().validate(classifiers, type, declaration));
    }

    /**
     * Валидация заголовка - Сведения о товарах
     * 
     * @param declaration
     * @param classifiers
     * @param type
     */
    private void validateWares(Instance declaration, Map<String, Object> classifiers, Type type) {
        // Unlike validateOriginCountryInWares, this tolerates a null collection by skipping all
        // ware checks.
        Collection<Instance> wares = Util.getCollection(declaration, "wares");
        if (wares != null) {

            // Ensures the box 36 privilege warning is raised at most once per declaration, however
            // many wares qualify.
            boolean message361exist = false;

            // Ware findings are grouped under a "wares" section. Each iteration sets the section
            // index before that ware's checks, and the section is closed after the loop.
            beginSection("wares", "\u0422\u043e\u0432\u0430\u0440 \u2116 ");
            for (Instance ware : wares) {
                // The ware index is turned into text with Format.c and parsed with
                // Integer.valueOf, so non-numeric text would throw NumberFormatException.
                Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                setIndexForSection("wares", wareIndex);
                validateWarePart(ware, classifiers, type);

                // Because && binds tighter than ||, the privilege2 and privilege4 conditions apply
                // only to the two Im53 types; the two Ex31 types need just the privilege1 code.
                if (!message361exist
                        && EqualsProcedures.isEquals(ware, "privilege1.code", "\u0421\u0418")
                        && (Util.instanceOf(declaration, "DTEx31") || Util.instanceOf(declaration,
                                "DTEDEx31") || (Util.instanceOf(declaration, "DTIm53") || Util
                                .instanceOf(declaration, "DTEDIm53"))
                                && EqualsProcedures.isEquals(ware, "privilege2.code", "\u0420\u0412")
                                && EqualsProcedures.isEquals(ware, "privilege4.code", "\u0420\u0412"))) {

                    // The apply-rate date wins when present, with the declaration date as
                    // fallback.
                    Date controlDate;
                    if (Util.get(declaration, "applyRateDate") != null) {
                        controlDate = (Date) Util.get(declaration, "applyRateDate");
                    } else {
                        controlDate = (Date) Util.get(declaration, "declarationDate");
                    }

                    // Fixed start date parsed through Format.b; the warning applies to control
                    // dates on or after it.
                    Date initialDate = (Date) Format.b(Date.class, "13.07.2013");

                    // The null checks skip the warning when either date is missing or could not be
                    // parsed; the date condition is "before or equal".
                    if (controlDate != null
                            && initialDate != null
                            && (initialDate.before(controlDate) || initialDate.equals(controlDate))) {
                        message361exist = true;
                        registerWarning(
                                "\u0413\u0440\u0430\u0444\u0430 36. \u0414\u043b\u044f \u0441\u0431\u043e\u0440\u0430 \u0432\u043c\u0435\u0441\u0442\u043e \u043f\u0440\u0435\u0444\u0435\u0440\u0435\u043d\u0446\u0438\u0438 \"\u0421\u0418\" \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0443\u043a\u0430\u0437\u0430\u0442\u044c \u043f\u0440\u0435\u0444\u0435\u0440\u0435\u043d\u0446\u0438\u044e \"\u041f\u041f\".",
                                "privilege1.code", "\u0414\u0422.36.10");
                    }

                }

            }
            // Closes the section opened before the loop, so findings registered later are not
            // labelled as ware findings.
            endSection("wares");
        }
    }

    /**
     * Валидация заголовка - Наличие объектов интеллектуальной собственности
     * 
     * @param declaration
     * @param classifiers
     * @param type
     */
    private void validateIPO(Instance declaration, Map<String, Object> classifiers, Type type) {

        Collection<Instance> wares = Util.getCollection(declaration, "wares");
        // Counts the wares whose intellectPropertySign equals the escaped single-letter value.
        Integer ipoIndex = 0;

        // The size check also guards against a collection that exists but is empty.
        if ((wares != null) && (Util.getCollectionSize(declaration, "wares") > 0)) {

            for (Instance ware : wares) {
                // The null check prevents a NullPointerException from equals on wares without the
                // sign.
                if ((Util.get(ware, "intellectPropertySign") != null)
                        && (Util.get(ware, "intellectPropertySign").equals("\u0418"))) {
                    ipoIndex++;
                }
            }

            // Error only when some but not all wares carry the sign. For example, 2 of 5 is an
            // error, while 0 of 5 and 5 of 5 pass.
            if ((ipoIndex != 0)
                    && (ipoIndex < Util.getCollectionSize(declaration, "wares"))) {
                registerError(
                        "\u0422\u043e\u0432\u0430\u0440\u044b, \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u0449\u0438\u0435 \u043e\u0431\u044a\u0435\u043a\u0442\u044b \u0438\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u043e\u0431\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u0438, \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u043d\u044b\u0435 \u0432 \u0442\u0430\u043c\u043e\u0436\u0435\u043d\u043d\u044b\u0439 \u0440\u0435\u0435\u0441\u0442\u0440 \u043e\u0431\u044a\u0435\u043a\u0442\u043e\u0432 \u0438\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u043e\u0431\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u0438 \u0442\u043e\u0433\u043e \u0433\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0430 - \u0447\u043b\u0435\u043d\u0430 \u0421\u043e\u044e\u0437\u0430, \u0432 \u043a\u043e\u0442\u043e\u0440\u043e\u043c \u044d\u0442\u0438 \u0442\u043e\u0432\u0430\u0440\u044b \u043f\u043e\u043c\u0435\u0449\u0430\u044e\u0442\u0441\u044f \u043f\u043e\u0434 \u0442\u0430\u043c\u043e\u0436\u0435\u043d\u043d\u0443\u044e \u043f\u0440\u043e\u0446\u0435\u0434\u0443\u0440\u0443, \u0434\u0435\u043a\u043b\u0430\u0440\u0438\u0440\u0443\u044e\u0442\u0441\u044f \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u043e \u043e\u0442 \u0442\u043e\u0432\u0430\u0440\u043e\u0432, \u043d\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u0449\u0438\u0445 \u043e\u0431\u044a\u0435\u043a\u0442\u044b \u0438\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u043e\u0431\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u0438.",
                        "intellectPropertySign", "\u0414\u0422.31-\u0418.6");
            }
        }
    }

    /**
     * Валидация заголовка - Курсы валют
     * 
     * @param declaration
     * @param classifiers
     * @param type
     */
    protected void validateExchangeRates(Instance declaration, Map<String, Object> classifiers,
            Type type) {
        // Unlike most sub-controls, this one also receives nameResolver() along with the
        // classifiers, type and declaration.
        errors().addAll(

                new DTExchangeRatesControl()
                        .validate(nameResolver(), classifiers, type, declaration));

    }

    /**
     * Валидация заголовка - Сведения о товарах (в рамках графы)
     * 
     * @param ware
     * @param classifiers
     * @param type
     */
    private void validateWarePart(Instance ware, Map<String, Object> classifiers, Type type) {
        // Called once per ware inside the "wares" section, with a fresh DTWareControl each time
        // and nameResolver() passed through.
        errors().addAll(
                new DTWareControl().validate(nameResolver(), classifiers, type, ware));
    }

    /**
     * Валидация заголовка - Сведения об используемых транспортных (перевозочных) средствах
     * 
     * @param declaration
     * @param classifiers
     * @param type
     */
    protected void validateTransportPart(Instance declaration,
            Map<String, Object> classifiers, Type type) {
        // Delegates transport checks to a fresh DTTransportControl and appends its errors.
        errors().addAll(
                new DTTransportControl().validate(classifiers, type, declaration));
    }

    /**
     * Валидация заголовка - Сведения о местах нахождения товаров
     * 
     * @param declaration
     * @param classifiers
     * @param type
     */
    private void validateWareLocation(Instance declaration,
            Map<String, Object> classifiers, Type type) {
        // Delegates ware-location checks to a fresh DTWareLocationControl and appends its errors.
        errors().addAll(
                new DTWareLocationControl().validate(classifiers, type, declaration));
    }

    /**
     * Валидация заголовка - Сведения о гарантиях
     * 
     * @param declaration
     * @param classifiers
     * @param type
     */
    protected void validateGuarantee(Instance declaration, Map<String, Object> classifiers,
            Type type) {
        // Delegates guarantee checks to a fresh DTGuaranteeControl and appends its errors.
        errors().addAll(
                new DTGuaranteeControl().validate(classifiers, type, declaration));
    }

    /**
     * Валидация заголовка - Отсрочка уплаты таможенных пошлин и налогов
     * 
     * @param declaration
     * @param classifiers
     * @param type
     */
    protected void validateDelayPayments(Instance declaration,
            Map<String, Object> classifiers, Type type) {
        // Delegates deferred-payment checks to a fresh DTDelayPaymentsControl and appends its
        // errors.
        errors().addAll(
                new DTDelayPaymentsControl().validate(classifiers, type, declaration));
    }

    /**
     * Валидация заголовка - Данные о расчете подлежащих уплате таможенных пошлин и налогов
     * 
     * @param declaration
     * @param classifiers
     * @param type
     */
    private void validateCalculationDetails(Instance declaration,
            Map<String, Object> classifiers, Type type) {
        // Delegates calculation-detail checks to a fresh DTCalculationDetailsControl and appends
        // its errors.
        errors().addAll(
                new DTCalculationDetailsControl().validate(classifiers, type, declaration));
    }

    /**
     * Reads the preceding document's date from its name. Each failed step returns null: wrong
     * declaration kind, no wares, no preceding documents, an empty name, or a second part that is
     * missing or not six characters long.
     */
    protected Date getVdtDate(Instance declaration) {
        // Only declarations whose kind code equals the escaped value get a date; all others return
        // null immediately.
        if (!EqualsProcedures.isEquals(declaration, "DeclarationKind.code", "\u0412\u0414\u0422"))
            return null;
        Collection<Instance> wares = Util.getCollection(declaration, "wares");
        if (wares != null && wares.iterator().hasNext()) {
            // Only the first ware and its first preceding document are consulted; later wares and
            // documents are ignored.
            Collection<Instance> docs = Util.getCollection(wares.iterator().next(),
                    "DTPrecedingDocument");
            if (docs != null && docs.iterator().hasNext()) {
                Instance doc = docs.iterator().next();
                if (!Util.isEmptyOrNull(doc, "precedingDocumentName")) {
                    // The name is split on "/". With three slash-separated parts, the middle part
                    // must be exactly six characters and is parsed with the pattern ddMMyy.
                    String[] tokens = ((String) Util.get(doc, "precedingDocumentName"))
                            .split("/");
                    // split never returns null, so the length checks decide. A name with no slash,
                    // or a middle part of five or seven characters, gives null.
                    if (tokens != null && tokens.length > 1 && tokens[1].length() == 6)
                        return Format.bDate(tokens[1], "ddMMyy");
                }
            }
        }

        return null;
    }

}
