package com.torvaren.customs.control.utilization;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.StructureError;
import com.torvaren.customs.control.utils.StructureProcedures;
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
 * Field-level validation of a utilization declaration (РС). Every problem is appended to the
 * caller's error list, so one pass reports all errors instead of stopping at the first.
 */
public class UtErrorsServ1Control extends CommonControl implements PaymentConstants {

    /**
     * Date passed to the licence register classifier lookup in the filler certificate check.
     */
    private Date declarationDate;

    /**
     * Дата применения курса валюты.
     */
    private Date applyRateDate;

    /**
     * Checks header fields of the declaration: boxes 1, 14, 15, 23 and 54, the filler, the goods
     * list and the correction data. Errors accumulate in errors. map and type are passed through
     * to the classifier lookups.
     */
    private void validateDeclarationPart(Instance decl, List<ControlError> errors, Map<String, Object> map, Type type, ChainNameResolver nameResolver) {

        if (IsEmptyProcedures.isEmptyOrNull(decl, "customsProcedure")) {
            registerError(errors, "Графа 1 - Тип перемещения должен быть заполнен.", "customsProcedure", "dtJava143", null, nameResolver, (short) 2);
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "CustomsMode.code")) {
            registerError(errors, "Графа 1 - Таможенная процедура должна быть заполнена.", "CustomsMode.code", "dtJava143", null, nameResolver, (short) 2);
        }

        // The structure is checked only when the number is present. Its absence is enforced
        // separately, and only for correction kind "ПВ".
        if(!IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionRegNum")) {

            // Segments in order: "pto5OnDocDate", "/", day, month, year, "/", "number7". The first
            // mismatch comes back as a single error.
            StructureError err = StructureProcedures.checkStructure(map, decl,
                    "CorrectionRegNum",
                    "pto5OnDocDate",
                    "/",
                    "ddSimple",
                    "mmSimple",
                    "yySimple",
                    "/",
                    "number7"
            );
            if (err != null) {
                registerError(errors, err.getError(), "CorrectionRegNum", "utJava1", null, nameResolver, (short) 2);
            }
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
            registerError(errors, "Дата составления РС должна быть заполнена.", "declarationDate", "utJavaXX", null, nameResolver);
        }

        // Declarations of the FL types are checked for a personal id card. All other types are
        // checked for an organisation declarant and optional branch.
        if(Util.instanceOf(decl, "DTUtilizationFL") || Util.instanceOf(decl, "DTEDUtilizationFL")) {

            if(IsEmptyProcedures.isEmptyOrNull(decl, "outNumber")) {
                registerError(errors, "Исходящий номер не заполнен.", "outNumber", "utJavaXX", null, nameResolver, (short) 1);
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.number")) {
                registerError(errors, "Графа 14: Номер документа должен быть заполнен.", "declarantIdCard.number", "utJavaXX", null, nameResolver);
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.dateOfGrant")) {
                registerError(errors, "Графа 14: Дата документа должна быть заполнена.", "declarantIdCard.dateOfGrant", "utJavaXX", null, nameResolver);
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.FIO")) {
                registerError(errors, "Графа 14: Фамилия, имя, отчество должны быть заполнены.", "declarantIdCard.FIO", "utJavaXX", null, nameResolver);
            }

            if(!IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.numberRB")) {
                String s = (String) Util.get(decl, "declarantIdCard.numberRB");
                // matches() must cover the whole string: 7 digits, one Latin capital, 3 digits,
                // the Latin letters "PB" and one digit, e.g. "1234567A123PB1". Cyrillic lookalike
                // letters fail, which is why the message warns about them. Checked only when the
                // field is filled.
                if(!s.matches("\\d{7}[A-Z]\\d{3}PB\\d")) {
                    registerError(errors, "Графа 14: Личный номер содержит некорректное значение. Убедитесь, что введенное значение не содержит кириллических символов", "declarantIdCard.numberRB", "utJavaXX", null, nameResolver);
                }
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.city")) {
                registerError(errors, "Графа 14: Населенный пункт должен быть заполнен.", "declarantIdCard.city", "utJavaXX", null, nameResolver);
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.streetHouse")) {
                registerError(errors, "Графа 14: Улица, дом должны быть заполнены.", "declarantIdCard.streetHouse", "utJavaXX", null, nameResolver);
            }

            fullCountryCheck(errors, map, decl, type, nameResolver,
                    "Графа 14",
                    "declarantIdCardRegCountry.code",
                    "declarantIdCardRegCountry.alpha2",
                    "declarantIdCardRegCountry.short"
            );

            if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCardRegCountry.short")) {
                registerError(errors, "Графа 14: Название страны должно быть заполнено.", "declarantIdCardRegCountry.short", "utJavaXX", null, nameResolver);
            }

        } else {

            if(IsEmptyProcedures.isEmptyOrNull(decl, "outNumber")) {
                registerError(errors, "Графа 14: Исходящий номер должен быть заполнен.", "outNumber", "utJavaXX", null, nameResolver);
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "declarant.name")) {
                registerError(errors, "Графа 14: Наименование организации должно быть заполнено.", "declarant.name", "utJavaXX", null, nameResolver);
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "declarant.code")) {
                registerError(errors, "Графа 14: УНП организации должно быть заполнено.", "declarant.code", "utJavaXX", null, nameResolver);
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "declarant.city")) {
                registerError(errors, "Графа 14: Населенный пункт должен быть заполнен.", "declarant.city", "utJavaXX", null, nameResolver);
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "declarant.streetHouse")) {
                registerError(errors, "Графа 14: Улица, дом должны быть заполнены.", "declarant.streetHouse", "utJavaXX", null, nameResolver);
            }

            fullCountryCheck(errors, map, decl, type, nameResolver,
                    "Графа 14",
                    "declarantOrgRegCountryCode.code",
                    "declarantOrgRegCountryCode.alpha2",
                    "declarantOrgRegCountryCode.short"
            );

            // Branch details become mandatory as soon as any one of these four fields is filled.
            // City and street are then required too, although they do not trigger the block.
            if(IsEmptyProcedures.isAtLeastOneFieldIsNotEmpty(decl,
                    "declarantBranch.name",
                    "declarantBranch.code",
                    "declarantOrgBranchCountry.alpha2",
                    "declarantOrgBranchCountry.short")
            ){

                if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantBranch.name")) {
                    registerError(errors, "Графа 14: Наименование структурного подразделения должно быть заполнено.", "declarantBranch.name", "utJavaXX", null, nameResolver);
                }

                if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantBranch.code")) {
                    registerError(errors, "Графа 14: УНП структурного подразделения должен быть заполнен.", "declarantBranch.code", "utJavaXX", null, nameResolver);
                }

                if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantOrgBranchCountry.alpha2")) {
                    registerError(errors, "Графа 14: Буквенный код страны регистрации структурного подразделения должен быть заполнен.", "declarantOrgBranchCountry.alpha2", "utJavaXX", null, nameResolver);
                }

                if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantOrgBranchCountry.short")) {
                    registerError(errors, "Графа 14: Наименование страны регистрации структурного подразделения должно быть заполнено.", "declarantOrgBranchCountry.short", "utJavaXX", null, nameResolver);
                }

                if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantBranch.city")) {
                    registerError(errors, "Графа 14: Населенный пункт структурного подразделения должен быть заполнен.", "declarantBranch.city", "utJavaXX", null, nameResolver);
                }

                if(IsEmptyProcedures.isEmptyOrNull(decl, "declarantBranch.streetHouse")) {
                    registerError(errors, "Графа 14: Улица и дом структурного подразделения должны быть заполнены.", "declarantBranch.streetHouse", "utJavaXX", null, nameResolver);
                }
            }

        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "filler.number")) {
            registerError(errors, "Графа 54: Номер документа должен быть заполнен.", "filler.number", "utJavaXX", null, nameResolver);
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "filler.dateOfGrant")) {
            registerError(errors, "Графа 54: Дата документа должна быть заполнена.", "filler.dateOfGrant", "utJavaXX", null, nameResolver);
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "filler.surname")) {
            registerError(errors, "Графа 54: Поле \"Фамилия\" должно быть заполнено.", "filler.surname", "utJavaXX", null, nameResolver);
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "filler.name")) {
            registerError(errors, "Графа 54: Поле \"Имя\" должно быть заполнено.", "filler.name", "utJavaXX", null, nameResolver);
        }

        Collection<Instance> dtContactPhoneList = (Collection) Util.get(decl, "DTContactPhoneList");
        Instance phone;

        // Only the first entry of the phone list is examined. The assignment inside the condition
        // runs only after the null and empty tests, so next() is never called on an empty list.
        if(dtContactPhoneList == null || dtContactPhoneList.isEmpty() || (phone = dtContactPhoneList.iterator().next()) == null || Util.get(phone, "phone") == null) {
            registerError(errors, "Графа 54: Поле \"Номер телефона\" должно быть заполнено.", "DTContactPhoneList", "utJavaXX", null, nameResolver);
        }

        if(Util.get(decl, "fillerDTCertificateNumber.licenseNumber") != null) {

            // Validated against the declarationDate field of this control, not the declaration's
            // own "declarationDate" attribute.
            if(!ClassifierProcedures.isValidSubInClassifier(map, type, decl,
                    "fillerDTCertificateNumber",
                    "licenseNumber",
                    "ByNumber",
                    declarationDate
            )
            ) {
                registerError(errors, "Графа 54: Поле \"Реестр\" должно соответствовать классификатору.", "fillerDTCertificateNumber.licenseNumber", "utJavaXX", null, nameResolver);
            }
        }

        // Power of attorney number and date are required for every DTUtilizationUL declaration.
        // For other types, they are required once any contract or certificate field is present.
        if(Util.instanceOf(decl, "DTUtilizationUL") || Util.get(decl, "fillerDTContractNumber") != null || Util.get(decl, "fillerDTContractDate") != null || Util.get(decl, "fillerDTCertificateNumber.licenseNumber") != null) {

            if(IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocNumber")) {
                registerError(errors, "Графа 54: Поле \"Номер доверенности\" должно быть заполнено.", "filler.prDocNumber", "utJavaXX", null, nameResolver);
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDate")) {
                registerError(errors, "Графа 54: Поле \"Дата доверенности\" должно быть заполнено.", "filler.prDocDate", "utJavaXX", null, nameResolver);
            }

        }

        Collection<Instance> wares = (Collection) Util.get(decl, "wares");
        if(wares.isEmpty()) {
            registerError(errors, "РС должен содержать хотя бы один товар.", "wares", "utJavaXX", null, nameResolver, (short) 2);
        }

        String[] ls = IsEmptyProcedures.getRequiredFields(decl,
                "fillerDTContractNumber",
                "fillerDTContractDate",
                "fillerDTCertificateNumber.licenseNumber",
                "filler.certificateNumber"
        );

        if(ls != null) {
            // Starts at 1 because ls[0] is the filled field that triggers the rule. ls[1..] are
            // the fields still missing, each reported with ls[0] named in the message. A null
            // result means nothing to report.
            for (int i = 1; i < ls.length; i++) {
                registerError(errors,
                        "Поле \"" + Util.getSimpleDescription(decl.getType().getAttribute(ls[i]))
                                + "\" должно быть заполнено, поскольку заполнено поле "
                                + "\"" + Util.getSimpleDescription(decl.getType().getAttribute(ls[0])) + "\".",
                        ls[i],
                        "dtJava4",
                        null,
                        nameResolver
                );
            }
        }

        // A "ПВ" correction must reference the document it corrects, so the registration number
        // becomes mandatory.
        if (EqualsProcedures.isEquals(decl, "CorrectionKind", "ПВ")) {
            if (IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionRegNum")) {
                registerError(
                        errors,
                        "Для корректируемой декларации (" + "ПВ"
                                + ") должно быть заполнено поле \"Рег. номер корректируемого документа " + "\"",
                        "CorrectionRegNum",
                        "dtJava143",
                        null,
                        nameResolver,
                        (short) 2
                );
            }
        }


        if(IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.code")) {
            registerError(errors, "Графа 15 - Цифровой код страны отправления должен быть заполнен.", "DispatchCountry.code",
                    "dtJava143", null, nameResolver, (short) 2);
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.alpha2")) {
            registerError(errors, "Графа 15 - Буквенный код страны отправления должен быть заполнен.", "DispatchCountry.alpha2",
                    "dtJava143", null, nameResolver, (short) 2);
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.short")) {
            registerError(errors, "Графа 15 - Краткое наименование страны отправления должно быть заполнено.", "DispatchCountry.short",
                    "dtJava143", null, nameResolver, (short) 2);
        }

        boolean isValidCode = true;
        // Classifier checks run only on filled codes, so an empty code produces just the "must be
        // filled" error above.
        if(!IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.code")) {
            if (!ClassifierProcedures.isValidCodeInCountryTSClassifier(map, decl, decl.getType(), "DispatchCountry.code",
                    null)) {
                isValidCode = false;
                registerError(errors,
                        "Графа 15 - Поле цифровой код страны отправления должно соответствовать классификатору.",
                        "DispatchCountry.code", "dtJava14", null, nameResolver);
            }
        }

        if(!IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.alpha2")) {
            if (!ClassifierProcedures.isValidAlpha2InCountryTSClassifier(map, decl, decl.getType(), "DispatchCountry.alpha2",
                    null)) {
                isValidCode = false;
                registerError(errors,
                        "Графа 15 - Поле буквенный код страны отправления должно соответствовать классификатору.",
                        "DispatchCountry.alpha2", "dtJava15", null, nameResolver);
            }
        }

        // The pair is checked against the classifier only when both codes are filled and each
        // passed its own check. This way one bad code yields one error rather than two.
        if(isValidCode && !IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.code") && !IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.alpha2")) {
            if (!ClassifierProcedures.isValidCodeAndAlpha2InCountryTSClassifier(map, decl, decl.getType(),
                    "DispatchCountry.code", "DispatchCountry.alpha2", null)) {
                registerError(errors,
                        "Графа 15 - Поля буквенный и цифровой код страны отправления должны соответствовать классификатору.",
                        "DispatchCountry.code", "dtJava16", null, nameResolver);
            }
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "RegistrationCountry.code")) {
            registerError(errors, "Графа 15б - Цифровой код страны предыдущей регистрации Т/С должен быть заполнен.",
                    "RegistrationCountry.code", "dtJava143", null, nameResolver, (short) 2);
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "RegistrationCountry.alpha2")) {
            registerError(errors, "Графа 15 - Буквенный код страны предыдущей регистрации Т/С должен быть заполнен.",
                    "RegistrationCountry.alpha2", "dtJava143", null, nameResolver, (short) 2);
        }

        // Reset for the second country group so a failure in the dispatch country does not
        // suppress the pair check below.
        isValidCode = true;
        if(!IsEmptyProcedures.isEmptyOrNull(decl, "RegistrationCountry.code")) {
            if (!ClassifierProcedures.isValidCodeInCountryTSClassifier(map, decl, decl.getType(),
                    "RegistrationCountry.code", null)) {
                isValidCode = false;
                registerError(errors,
                        "Графа 15 - Поле цифровой код страны предыдущей регистрации Т/С должно соответствовать классификатору.",
                        "RegistrationCountry.code", "dtJava14", null, nameResolver);
            }
        }

        // An alpha2 value of "000" skips the single-code classifier check. The numeric code at 317
        // has no such exemption.
        if(!IsEmptyProcedures.isEmptyOrNull(decl, "RegistrationCountry.alpha2") && !"000".equals(Util.get(decl, "RegistrationCountry.alpha2"))) {
            if (!ClassifierProcedures.isValidAlpha2InCountryTSClassifier(map, decl, decl.getType(),
                    "RegistrationCountry.alpha2", null)) {
                isValidCode = false;
                registerError(errors,
                        "Графа 15 - Поле буквенный код страны предыдущей регистрации Т/С должно соответствовать классификатору.",
                        "RegistrationCountry.alpha2", "dtJava15", null, nameResolver);
            }
        }

        if(isValidCode && !IsEmptyProcedures.isEmptyOrNull(decl, "RegistrationCountry.code") &&
                !IsEmptyProcedures.isEmptyOrNull(decl, "RegistrationCountry.alpha2")) {

            // The pair check is skipped only when both codes are "000". If just one of them is
            // "000", the pair is still looked up in the classifier.
            if( !("000".equals(Util.get(decl, "RegistrationCountry.code")) && "000".equals(Util.get(decl, "RegistrationCountry.alpha2")))) {
                if (!ClassifierProcedures.isValidCodeAndAlpha2InCountryTSClassifier(map, decl, decl.getType(),
                        "RegistrationCountry.code", "RegistrationCountry.alpha2", null)) {
                    registerError(errors,
                            "Графа 15 - Поля буквенный и цифровой код страны предыдущей регистрации Т/С должны соответствовать классификатору.",
                            "RegistrationCountry.code", "dtJava16", null, nameResolver);
                }
            }
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "currencyExchange.currency")) {
            registerError(errors, "Графа 23 - Курс валюты (российского рубля) должен быть заполнен.", "currencyExchange.currency",
                    "dtJava143", null, nameResolver, (short) 2);
        } else if(applyRateDate != null) {
            // The rate is looked up for currency code "643" on applyRateDate. A null result means
            // the classifier has no rate for that date and is reported as its own error.
            BigDecimal curr = ClassifierProcedures.getCurrencyExchangeRateOnDate(map, type, applyRateDate, "643");
            if(curr != null) {
                // The attribute must hold a Double or the cast throws. Values are compared as
                // doubles for exact equality, so 3.450 from the classifier equals an entered 3.45,
                // while any difference in the last digit is an error.
                if(curr.doubleValue() != ((Double)Util.get(decl, "currencyExchange.currency")).doubleValue()) {
                    registerError(errors, "Графа 23 - Курс валюты (российского рубля) не совпадает со значением в справочнике.", "currencyExchange.currency",
                            "dtJavaXX", null, nameResolver, (short) 1);
                }
            } else {
                registerError(errors, "На дату " + Format.c(applyRateDate) + " в справочнике курсов валют не указан курс российского рубля.", "currencyExchange.currency",
                        "dtJavaXX", null, nameResolver, (short) 1);
            }
        }

        // Calculation details are validated after the header and add to the same error list.
        validateCalculationDetailsPart(decl, errors, map, type, nameResolver);
    }


}
