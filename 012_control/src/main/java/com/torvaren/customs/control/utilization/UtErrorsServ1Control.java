/*
 * Checks a vehicle declaration, or one of its wares, field by field against required-field rules,
 * number patterns and classifier lookups, and collects every problem found as a ControlError
 * through the inherited registerError. validate reads the declaration date and the rate date into
 * instance fields, then runs the declaration-level checks, which end with the column B payment
 * details. It then runs the per-ware checks, which for each ware run the column 44 document checks
 * and the column 47 payment checks. The column B and column 47 checks add payment amounts per code
 * into the instance maps mapB and mapG47. For a whole declaration, validateGBG47 compares those
 * totals last, so it must run after both.
 */
package com.torvaren.customs.control.utilization;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.StructureError;
import com.torvaren.customs.control.utils.StructureProcedures;
import com.torvaren.customs.control.utils.DatesProcedures;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.control.utils.ControlProcedures;
import java.math.RoundingMode;

/**
 *
 * Контроль декларации DTUtilization и её товаров
 * 
 */
public class UtErrorsServ1Control extends CommonControl implements PaymentConstants {

	private static final Logger log = Logger.getLogger(UtErrorsServ1Control.class);
	/**
	 * Set by validate from the declaration, or from the ware's parent declaration, before any
	 * helper runs. The classifier lookups for payment and mode codes, the licence number and
	 * country codes use it as their reference date, so the helpers rely on validate having set it
	 * in the same call.
	 */
	private Date declarationDate;
	/**
	 * Reference date for the rouble rate and for the payment, feature and nomenclature classifier
	 * lookups. When the declaration has none, validate copies declarationDate into it, so the rate
	 * checks still run on the declaration's own date.
	 */
	private Date applyRateDate;

	public short getControlType() {
		return 2;
	}

	public short getSeverity() {
		return 1;
	}

	/**
	 * Accepts either a whole declaration or a single ware and picks the path by type name. For a
	 * declaration it runs the declaration checks, labels the wares collection in the resolver,
	 * checks every ware and then compares the payment totals. For a ware it reads only the dates
	 * from the parent declaration and checks that ware alone. Any other type leaves wares null, so
	 * validateWarePart does nothing and the returned list is empty.
	 */
	public List<ControlError> validate(Map<String, Object> map, Type type, Instance inst) {
		List<ControlError> res = new ArrayList<ControlError>();
		ChainNameResolver nameResolver = new ChainNameResolver();
		Collection<Instance> wares = null;
		if(Util.instanceOf(inst, "DTUtilization")) {
			declarationDate = (Date) Util.get(inst, "declarationDate");
			applyRateDate = (Date) Util.get(inst, "applyRateDate");
			if(applyRateDate == null) {
				applyRateDate = declarationDate;
			}
			validateDeclarationPart(inst, res, map, type, nameResolver);
			// Registered only on the declaration path and only after the declaration checks.
			// validateWarePart then sets the index for this label per ware, so the ware errors can
			// be named by ware number.
			nameResolver.addSet("wares", "Товар №");
			wares = (Collection<Instance>) Util.get(inst, "wares");
		} else if(Util.instanceOf(inst, "DTUtilizationWare")) {
			// On this path the declaration's own fields are not checked; only its dates are taken,
			// so only ware-level errors are produced.
			Instance decl = (Instance) Util.get(inst, "declaration");
			declarationDate = (Date) Util.get(decl, "declarationDate");
			applyRateDate = (Date) Util.get(decl, "applyRateDate");
			if(applyRateDate == null) {
				applyRateDate = declarationDate;
			}
			// A single ware is wrapped in a fresh list so that validateWarePart treats both paths
			// the same way.
			wares = new ArrayList<Instance>();
			wares.add(inst);
		}
		validateWarePart(wares, res, map, type, nameResolver);
		// Only a whole declaration compares the totals, because on the ware path
		// validateDeclarationPart is skipped and no column B totals are collected in that call.
		if(Util.instanceOf(inst, "DTUtilization")) {
			validateGBG47(res, map, type, nameResolver);
		}
		return res;
	}
	
	/**
	 * Per payment-mode code, the sum of the column 47 payment amounts over the wares checked. It
	 * is filled by validatePaymentsPart and read by validateGBG47; payments with the feature codes
	 * listed there are left out.
	 */
	private final Map<String, BigDecimal> mapG47 = new HashMap<String, BigDecimal>();
	/**
	 * Per payment code, the sum of the column B detail amounts, filled by
	 * validateCalculationDetailsPart. The keys of both maps are plain code strings, so a pair is
	 * compared only when both columns carry the same code text.
	 */
	private final Map<String, BigDecimal> mapB = new HashMap<String, BigDecimal>();

	/**
	 * Reports one error per payment code whose column B total differs from its column 47 total.
	 * For example, mapB holding 690 for 9120 against mapG47 holding 689.5 for 9120 gives one error
	 * for 9120. Every such error is bound to the calculationDetalis field under dtJava20.
	 */
	private void validateGBG47(List<ControlError> res, Map<String, Object> map, Type type, ChainNameResolver nameResolver) {
		for(String key : mapB.keySet()){
			// compareTo ignores scale, so 10.0 and 10.00 count as equal sums here. Codes present
			// in only one of the two maps are never reported.
			if(mapG47.containsKey(key) && mapB.get(key).compareTo(mapG47.get(key)) != 0) {
				StringBuilder msg = new StringBuilder("Графа В. Сумма платежа ").append(Format.c(Double.valueOf(mapB.get(key).doubleValue()), 0)).append(" для кода ").append(key);
				msg.append(" не совпадает с суммой всех платежей ").append(Format.c(Double.valueOf(mapG47.get(key).doubleValue()), 0));
				msg.append(" из графы 47 по всем товарам.");
				registerError(res, msg.toString(), "calculationDetalis", "dtJava20", null, nameResolver);
			}
		}
	}

    /**
     * Checks the header fields and the declarant data: the identity card for the two individual
     * types, and otherwise the organization plus an optional branch. It then checks the filler,
     * the contract and licence fields, the correction, the dispatch and registration countries and
     * the rouble rate, and finally hands over to the column B checks. No check returns early, so
     * one call reports every problem at once.
     */
    private void validateDeclarationPart(Instance decl, List<ControlError> errors, Map<String, Object> map, Type type, ChainNameResolver nameResolver) {

        // Header-level gaps such as movement type, procedure, dispatch and registration countries
        // and the rouble rate go through the overload with the trailing short 2, mostly under
        // dtJava143. Most declarant and filler gaps use the overload without that argument.
        if (IsEmptyProcedures.isEmptyOrNull(decl, "customsProcedure")) {
            registerError(errors, "Графа 1 - Тип перемещения должен быть заполнен.", "customsProcedure", "dtJava143", null, nameResolver, (short) 2);
        }

        if(IsEmptyProcedures.isEmptyOrNull(decl, "CustomsMode.code")) {
            registerError(errors, "Графа 1 - Таможенная процедура должна быть заполнена.", "CustomsMode.code", "dtJava143", null, nameResolver, (short) 2);
        }

        if(!IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionRegNum")) {

            // The value is matched against the ordered token list that follows. The helper returns
            // null when the number fits; otherwise it returns a StructureError whose getError text
            // becomes the message. The check runs only when a correction number is present; a
            // missing one is reported further down, and only for the correction kind ПВ.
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

        // The declarant block depends on the declaration type. The two listed types get the
        // identity-card checks. Every other type gets the organization checks and, when any branch
        // field is filled, the branch checks.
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
                // matches requires the whole string to fit. That means seven digits, one uppercase
                // Latin letter, three digits, the Latin letters P and B, then one digit: fourteen
                // characters in all. For example, 1234567A123PB1 passes, while the same text with
                // a Cyrillic or lowercase letter, or with a digit missing, fails. An empty number
                // skips the test entirely.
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

            // fullCountryCheck requires the alpha-2 code and resolves it in the country classifier
            // on declarationDate. It then compares the short name, and the numeric code when one
            // is present, with the record it found.
            fullCountryCheck(errors, map, decl, type, nameResolver,
                    "Графа 14",
                    "declarantIdCardRegCountry.code",
                    "declarantIdCardRegCountry.alpha2",
                    "declarantIdCardRegCountry.short"
            );

            // fullCountryCheck compares the name only once the alpha-2 code resolves, so an empty
            // name is reported here on its own. With a valid code and an empty name, both this
            // error and the name mismatch from fullCountryCheck can appear.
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

            // Branch data is optional, but filling any one of these four fields makes all six
            // branch fields below required. City and street are not part of the trigger list, so
            // filling only those two raises nothing.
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

        // The filler (column 54) data is checked for every declaration type, after the declarant
        // block.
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

        // Only the first phone entry in iteration order is examined. The assignment inside the
        // condition runs only after the null and empty tests, so next() is never called on an
        // empty collection. The error is raised when the list is missing or empty, when its first
        // entry is null, or when that entry's phone is null.
        if(dtContactPhoneList == null || dtContactPhoneList.isEmpty() || (phone = dtContactPhoneList.iterator().next()) == null || Util.get(phone, "phone") == null) {
            registerError(errors, "Графа 54: Поле \"Номер телефона\" должно быть заполнено.", "DTContactPhoneList", "utJavaXX", null, nameResolver);
        }

        // The licence number is checked in the classifier only when present. The lookup passes the
        // "ByNumber" key and declarationDate as its date.
        if(Util.get(decl, "fillerDTCertificateNumber.licenseNumber") != null) {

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

        // The power-of-attorney number and date are required for DTUtilizationUL declarations.
        // They are also required for any declaration with a contract number, a contract date or a
        // licence number, whatever declarant branch ran above.
        if(Util.instanceOf(decl, "DTUtilizationUL") || Util.get(decl, "fillerDTContractNumber") != null || Util.get(decl, "fillerDTContractDate") != null || Util.get(decl, "fillerDTCertificateNumber.licenseNumber") != null) {

            if(IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocNumber")) {
                registerError(errors, "Графа 54: Поле \"Номер доверенности\" должно быть заполнено.", "filler.prDocNumber", "utJavaXX", null, nameResolver);
            }

            if(IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDate")) {
                registerError(errors, "Графа 54: Поле \"Дата доверенности\" должно быть заполнено.", "filler.prDocDate", "utJavaXX", null, nameResolver);
            }

        }

        // wares is dereferenced directly here, so the declaration is expected to carry a wares
        // collection, empty or not.
        Collection<Instance> wares = (Collection) Util.get(decl, "wares");
        if(wares.isEmpty()) {
            registerError(errors, "РС должен содержать хотя бы один товар.", "wares", "utJavaXX", null, nameResolver, (short) 2);
        }

        // The helper looks at the four linked contract and licence fields. Judged by the message
        // below, element 0 of the returned array is the filled field that makes the others
        // required, and elements 1 onward are the fields still missing; that is why the loop
        // starts at 1. A null result means nothing to report. A three-element array yields two
        // errors, each naming the missing field and the filled one by their attribute
        // descriptions.
        String[] ls = IsEmptyProcedures.getRequiredFields(decl,
                "fillerDTContractNumber",
                "fillerDTContractDate",
                "fillerDTCertificateNumber.licenseNumber",
                "filler.certificateNumber"
        );

        if(ls != null) {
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

        // For the correction kind ПВ, the registration number of the corrected document becomes
        // mandatory. Its format was already checked at the top of the method whenever it is
        // filled.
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

        // isValidCode gates the combined code and alpha-2 check. The pair is looked up only when
        // both are filled and neither failed alone, so one wrong value produces one error rather
        // than two. For example, a valid numeric code with an unknown alpha-2 code reports only
        // dtJava15.
        boolean isValidCode = true;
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

        // Reset for the registration country. It follows the same pattern as the dispatch country,
        // with the "000" exemptions below.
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

        // An alpha-2 value of "000" skips its classifier check. The numeric code has no such
        // exemption, so a numeric "000" is still looked up above.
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

            // The pair check is skipped only when both the code and the alpha-2 value are "000".
            // If only one of them is "000", the pair is still looked up in the classifier.
            if( !("000".equals(Util.get(decl, "RegistrationCountry.code")) && "000".equals(Util.get(decl, "RegistrationCountry.alpha2")))) {
                if (!ClassifierProcedures.isValidCodeAndAlpha2InCountryTSClassifier(map, decl, decl.getType(),
                        "RegistrationCountry.code", "RegistrationCountry.alpha2", null)) {
                    registerError(errors,
                            "Графа 15 - Поля буквенный и цифровой код страны предыдущей регистрации Т/С должны соответствовать классификатору.",
                            "RegistrationCountry.code", "dtJava16", null, nameResolver);
                }
            }
        }

        // The rate check needs both a filled rate and a rate date. When applyRateDate is null,
        // which means no declaration date and no rate date, only the empty-field test runs.
        if(IsEmptyProcedures.isEmptyOrNull(decl, "currencyExchange.currency")) {
            registerError(errors, "Графа 23 - Курс валюты (российского рубля) должен быть заполнен.", "currencyExchange.currency",
                    "dtJava143", null, nameResolver, (short) 2);
        } else if(applyRateDate != null) {
            // The classifier rate is fetched for code "643" on applyRateDate. The declaration
            // value is compared only when such a rate exists; otherwise its absence is reported.
            BigDecimal curr = ClassifierProcedures.getCurrencyExchangeRateOnDate(map, type, applyRateDate, "643");
            if(curr != null) {
                // The values are compared as doubles with !=, so they must be exactly equal after
                // conversion. For example, 3.4567 against 3.45670 passes, while 3.4567 against
                // 3.457 is reported. The declaration value is cast to Double, so the attribute is
                // expected to hold a Double.
                if(curr.doubleValue() != ((Double)Util.get(decl, "currencyExchange.currency")).doubleValue()) {
                    registerError(errors, "Графа 23 - Курс валюты (российского рубля) не совпадает со значением в справочнике.", "currencyExchange.currency",
                            "dtJavaXX", null, nameResolver, (short) 1);
                }
            } else {
                // A missing classifier rate is reported with the same trailing short 1 as a
                // mismatch, so neither case blocks on its own the way the empty-field error with
                // short 2 does.
                registerError(errors, "На дату " + Format.c(applyRateDate) + " в справочнике курсов валют не указан курс российского рубля.", "currencyExchange.currency",
                        "dtJavaXX", null, nameResolver, (short) 1);
            }
        }

        // Runs last, so mapB is filled before validate calls validateGBG47, which happens after
        // the ware checks have filled mapG47.
        validateCalculationDetailsPart(decl, errors, map, type, nameResolver);
    }

    /**
     * Validates the calculation details (column B) of the declaration, registering errors for
     * missing or invalid values and summing the payment amounts per payment code into mapB.
     */
    private void validateCalculationDetailsPart(Instance decl, List<ControlError> errors, Map<String, Object> map,
                                                Type type, ChainNameResolver nameResolver) {
        // An absent or empty detail collection is reported once and adds nothing to mapB.
        // validateGBG47 then has no column B totals to compare.
        Collection<Instance> calculationDetails = (Collection<Instance>)Util.get(decl, "calculationDetalis");
        if (calculationDetails == null || calculationDetails.isEmpty()) {
            registerError(errors, "Графа В. Отсутствуют записи в графе \"Подробности подсчета (В)\".",
                    "calculationDetalis", "dtJava20", null, nameResolver);
        } else {
            // The label is registered only after the emptiness test. The matching delSet sits in
            // the finally block, so the label is removed on every exit, including an exception
            // from a check, and later ware errors are not named as column B entries.
            nameResolver.addSet("calculationDetalis", " Графа B - Платеж № ");
            try {
                for (Instance calcDetail : calculationDetails) {
                    // A missing sortIndex is logged and replaced by 0, so the resolver still
                    // receives an index; the payments loop in this class uses 1 for the same case.
                    Short sortIndex = (Short)Util.get(calcDetail, "sortIndex");
                    if (sortIndex == null) {
                        log.error("Index in calculationDetalis is null");
                        sortIndex = 0;
                    }
                    nameResolver.setIndexFor("calculationDetalis", sortIndex.shortValue());
                    String paymentCode = (String)Util.get(calcDetail, "payment.code");
                    Double sum = (Double)Util.get(calcDetail, "sum");
                    // Only entries with both a payment code and a sum feed the totals. An entry
                    // missing either is skipped here but still gets the field errors below. For
                    // example, two entries with code 9120 and sums 345.5 and 344.5 leave mapB
                    // holding 690.0 for 9120.
                    if (paymentCode != null && sum != null) {
                        if (mapB.containsKey(paymentCode)) {
                            BigDecimal bd = mapB.get(paymentCode);
                            // BigDecimal.valueOf(double) takes the double's decimal text, so
                            // adding 0.1 adds exactly 0.1.
                            mapB.put(paymentCode, bd.add(BigDecimal.valueOf(sum.doubleValue())));
                        } else {
                            mapB.put(paymentCode, BigDecimal.valueOf(sum.doubleValue()));
                        }
                    }
                    // exactly one of the two fields must be filled
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "unp.code") == IsEmptyProcedures.isEmptyOrNull(calcDetail, "idNumberFL")) {
                        registerError(errors, "Должно быть заполнено либо поле \"УНП\", либо поле \"Идентификационный номер физического лица\".",
                                "unp.code", "dtJava20", null, nameResolver);
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "sum")) {
                        registerError(errors, "Поле \"Сумма\" должно быть заполнено.",
                                "sum", "dtJava20", null, nameResolver);
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "numberDoc")) {
                        registerError(errors, "Поле \"Номер платежного документа\" должно быть заполнено.",
                                "numberDoc", "dtJava20", null, nameResolver);
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "docDate")) {
                        registerError(errors, "Поле \"Дата платежного документа\" должно быть заполнено.",
                                "docDate", "dtJava20", null, nameResolver);
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "payment.code")) {
                        registerError(errors, "Поле \"Код вида платежа\" должно быть заполнено.",
                                "payment.code", "dtJava20", null, nameResolver);
                    } else {
                        // Payment and mode codes are checked against their classifiers on
                        // declarationDate, and only when filled, so an empty code gets exactly one
                        // error, not two.
                        if (!ClassifierProcedures.isValidCodeInClassifier(map, type, calcDetail, "payment", declarationDate)) {
                            registerError(errors, "Поле \"Код вида платежа\" должно соответствовать классификатору.",
                                    "payment.code", "dtJava20", null, nameResolver);
                        }
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "mode.code")) {
                        registerError(errors, "Поле \"Код способа платежа\" должно быть заполнено.",
                                "mode.code", "dtJava20", null, nameResolver);
                    } else {
                        if (!ClassifierProcedures.isValidCodeInClassifier(map, type, calcDetail, "mode", declarationDate)) {
                            registerError(errors, "Поле \"Код способа платежа\" должно соответствовать классификатору.",
                                    "mode.code", "dtJava20", null, nameResolver);
                        }
                    }
                    // Double.equals matches only a Double holding exactly 1.0, so a stored 1.0
                    // raises this message while 1.0001 or a null rate does not. It is passed with
                    // the trailing short 1.
                    if (new Double(1D).equals(Util.get(calcDetail, "currencyRate.currency"))) {
                        registerError(errors, "Обратите внимание. Поле Курс валюты содержит значение 1",
                                "currencyRate.currency", "dtJava20", null, nameResolver, (short) 1);
                    }

                }
            } finally {
                nameResolver.delSet("calculationDetalis");
            }
        }
    }

    /**
     * ГРАФА 44 "Предоставленные документы"
     *
     * @param ware         товар
     * @param errors       список, в который добавляются ошибки
     * @param additional   дополнительные данные для проверок по классификаторам
     * @param configurator тип, по которому проверяются коды классификаторов
     * @param nameResolver формирует имя проверяемого документа в тексте ошибки
     */
    private void validateDocumentPart(Instance ware, List<ControlError> errors, Map<String, Object> additional, Type configurator, ChainNameResolver nameResolver) {
        // Called once per ware from validateWarePart. decl is the ware's parent declaration, read
        // for the dates, the declaration kind and the correction kind. A null document collection
        // skips everything, including duplicate detection.
        Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");
        Instance decl = (Instance) Util.get(ware, "declaration");

        // Duplicate index for this ware only, nested as document code, then number, then date
        // text, then the set of payment codes already seen for that combination. It is created per
        // call, so the same document on two different wares is not reported.
        HashMap<String, HashMap<String, HashMap<String, HashSet<String>>>> uniqueDocs = new HashMap<>();

        if (docs != null) {
            String partName = "DTPresentedDocument";
            nameResolver.addSet(partName, " Графа 44 - Предоставленный документ № ");
            try {
                for (Instance doc : docs) {

                    Short index = (Short) Util.get(doc, "sortIndex");
                    if (index == null) {
                        log.error("Index in DTPresentedDocument is null");
                        index = 0;
                    }

                    nameResolver.setIndexFor(partName, index);

                    // Documents with code 10000 or 10001 are exempt from every check in this loop,
                    // including duplicate detection and the number formats. The empty then-branch
                    // leaves all the checks to the else.
                    if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10000") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10001")) {

                    } else {
                        // Код срока: 1 - менее года, 2 - год и больше (от даты выпуска ДТ)
                        if (!IsEmptyProcedures.isEmptyOrNull(decl, "dateC") && EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10011")) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportDate")) {
                                Date dateCOld = (Date) Util.get(decl, "dateC");
                                Date temporaryImportDate = (Date) Util.get(doc, "temporaryImportDate");
                                Calendar calDateC = Calendar.getInstance();
                                calDateC.setTime(dateCOld);
                                // The threshold is dateC plus one calendar year. A term on or
                                // after that instant with term code 1 is reported as needing 2; a
                                // term before it with term code 2 is reported as needing 1.
                                // Date.equals compares milliseconds, so a term on the same day but
                                // at another time of day counts as before or after, not equal.
                                // Calendar.getInstance uses the default time zone and locale.
                                calDateC.add(Calendar.YEAR, 1);
                                Date dateCNew = calDateC.getTime();
                                if ((dateCNew.before(temporaryImportDate) || dateCNew.equals(temporaryImportDate)) && EqualsProcedures.isEquals(doc, "temporaryImportCode", "1")) {
                                    DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                                    registerError(errors, "Код срока временного ввоза (вывоза/переработки)должен быть равен 2 (год и больше), так как дата выпуска ДТ = " + df.format(dateCOld) + " заявляемый срок временного ввоза = " + df.format(temporaryImportDate), "temporaryImportCode", "dtJava105", null, nameResolver);
                                } else {
                                    if (dateCNew.after(temporaryImportDate) && EqualsProcedures.isEquals(doc, "temporaryImportCode", "2")) {
                                        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                                        registerError(errors, "Код срока временного ввоза (вывоза/переработки) должен быть равен 1 (менее года), так как дата выпуска ДТ " + df.format(dateCOld) + " заявляемый срок временного ввоза = " + df.format(temporaryImportDate), "temporaryImportCode", "dtJava106", null, nameResolver);
                                    }
                                }
                            }
                        }

                        // One message covers both cases: an empty code and a code missing from the
                        // registration classifier produce the same dtJava21 error.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code") || (!ClassifierProcedures.isValidCodeInRegistrationTSClassifier(additional, doc, configurator, "PrDocumentModeCode.code"))) {
                            registerError(errors, "Код вида предоставленного документа должен быть заполнен и соответствовать классификатору.", "PrDocumentModeCode.code", "dtJava21", null, nameResolver);
                        }

                        // The 09011 rule in the else branch runs when the simplification code is
                        // empty or valid. It applies only when the declaration kind is ВДТ and the
                        // ware's main customs mode is 40.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "specialSimplifiedCode.code") && (!ClassifierProcedures.isValidCodeInSpecialSimplifiedClassifier(additional, doc, configurator, "specialSimplifiedCode.code"))) {
                            registerError(errors, "Код вида упрощений должен соответствовать классификатору.", "specialSimplifiedCode.code", "dtJava22", null, nameResolver);
                        } else {
                            if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09011") && !EqualsProcedures.isEquals(doc, "specialSimplifiedCode.code", "B") && EqualsProcedures.isEquals(decl, "DeclarationKind.code", "ВДТ") && EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "40")) {
                                registerError(errors, "Для УЭО для документа под кодом 09011 в поле \"Код вида упрощений\" должен быть указан символ В.", "specialSimplifiedCode.code", "dtJava23", null, nameResolver, (short) 1);
                            }
                        }

                        if (IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.alpha2") && EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"06011", "06013"})) {
                            registerError(errors, "Поле буквенный код страны (сертификат происхождения) должно быть заполнено.", "countryCode.alpha2", "dtJava131", null, nameResolver);
                        }

                        // The same gating as the declaration's country checks: the combined
                        // numeric and alpha-2 lookup runs only when both are filled and neither
                        // failed alone.
                        boolean codesValid = true;
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.code") && (!ClassifierProcedures.isValidCodeInCountryTSClassifier(additional, doc, doc.getType(), "countryCode.code", null))) {
                            codesValid = false;
                            registerError(errors, "Поле цифровой код страны (сертификат происхождения) должно соответствовать классификатору.", "countryCode.code", "dtJava24", null, nameResolver);
                        }
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.alpha2") && (!ClassifierProcedures.isValidAlpha2InCountryTSClassifier(additional, doc, doc.getType(), "countryCode.alpha2", null))) {
                            codesValid = false;
                            registerError(errors, "Поле буквенный код страны (сертификат происхождения) должно соответствовать классификатору.", "countryCode.alpha2", "dtJava25", null, nameResolver);
                        }
                        if (codesValid) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.code") && !IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.alpha2") && !ClassifierProcedures.isValidCodeAndAlpha2InCountryTSClassifier(additional, doc, doc.getType(), "countryCode.code", "countryCode.alpha2", null)) {
                                registerError(errors, "Поля буквенный и цифровой код страны (сертификат происхождения) должны соответствовать классификатору.", "countryCode.code", "dtJava26", null, nameResolver);
                            }
                        }

                        if (IsEmptyProcedures.isEmptyOrNull(doc, "customsPaymentModeCodeType.code") && EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"07011", "07021", "07022"})) {
                            registerError(errors, "Для данного документа (" + Util.get(doc, "PrDocumentModeCode.code") + ") код вида таможенного платежа должен быть заполнен.", "customsPaymentModeCodeType.code", "dtJava27", null, nameResolver);
                        }

                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "customsPaymentModeCodeType.code") && (!ClassifierProcedures.isValidCodeInPaymentTSClassifier(additional, doc, configurator, "customsPaymentModeCodeType.code", null))) {
                            registerError(errors, "Код вида таможенного платежа должен соответствовать классификатору.", "customsPaymentModeCodeType.code", "dtJava130", null, nameResolver);
                        }

                        // Reads declarationDate straight from decl into a local that hides the
                        // field of the same name. A lacking-document date before the declaration
                        // date is reported; the same instant passes.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "presentingLackingDate") && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
                            Date presentingLackingDate = (Date) Util.get(doc, "presentingLackingDate");
                            Date declarationDate = (Date) Util.get(decl, "declarationDate");
                            if (presentingLackingDate.before(declarationDate)) {
                                registerError(errors, "Для данного документа дата представления недостающего документа (" + Format.c(presentingLackingDate, "dd.MM.yyyy") + ") должна быть больше либо равна даты заполнения декларации (" + Format.c(declarationDate, "dd.MM.yyyy") + ").", "presentingLackingDate", "dtJava28", null, nameResolver);
                            }
                        }

                        // When the office code is empty or valid, the else branch applies the
                        // 05013 rule. A 05013 document with no office code therefore gets dtJava29
                        // here rather than the classifier error.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "customsOffice.code") && (!ClassifierProcedures.isValidCodeInBelarusCustomsClassifier(additional, doc, configurator, "customsOffice.code"))) {
                            registerError(errors, "Код таможенного органа должен соответствовать классификатору.", "customsOffice.code", "dtJava30", null, nameResolver);
                        } else {
                            if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "05013") && !EqualsProcedures.isEquals(doc, "customsOffice.code", "02000")) {
                                registerError(errors, "Для данного документа код таможенного органа должен быть заполнен и равен 02000.", "customsOffice.code", "dtJava29", null, nameResolver);
                            }
                        }

                        // For 05012 and 05014 only presence is required here; when filled, the
                        // value is still checked against the classifier above.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "customsOffice.code") && EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"05012", "05014"})) {
                            registerError(errors, "Для данного документа код таможенного органа должен быть заполнен.", "customsOffice.code", "dtJava31", null, nameResolver);
                        }

                        // A document date is required except for the four listed codes and any
                        // code starting with 08 or 10. For 03031, a filled date is itself reported
                        // further down.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                            if (!EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"01092", "03031", "02024", "02025"})) {
                                if (!EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "08") && (!EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "10"))) {
                                    registerError(errors, "Для данного документа дата документа должна быть заполнена.", "prDocumentDate", "dtJava32", null, nameResolver);
                                }
                            }
                        }

                        // Only a document dated after the declaration is reported; a document
                        // dated at the same instant passes.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate") && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
                            Date prDocumentDate = (Date) Util.get(doc, "prDocumentDate");
                            Date declarationDate = (Date) Util.get(decl, "declarationDate");
                            if (declarationDate.before(prDocumentDate)) {
                                registerError(errors, "Для данного документа дата выдачи (" + Format.c(prDocumentDate, "dd.MM.yyyy") + ") должна быть меньше даты заполнения декларации (" + Format.c(declarationDate, "dd.MM.yyyy") + ").", "prDocumentDate", "dtJava33", null, nameResolver);
                            }
                        }

                        // The number may be left out only for codes starting with 10 and for
                        // 03031, which has its own number rule below.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber") && (!EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "10")) && (!EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03031"))) {
                            registerError(errors, "Для данного документа номер документа должен быть заполнен.", "prDocumentNumber", "dtJava34", null, nameResolver);
                        }

                        if (IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportCode") && EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"10011", "10012"})) {
                            registerError(errors, "В случае процедуры временного ввоза/вывоза код срока временного ввоза/вывоза должен быть заполнен и принимать значение равное 1 или 2.", "temporaryImportCode", "dtJava35", null, nameResolver);
                        }

                        if (IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportDate") && EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"10011", "10012", "10013", "08011", "08012", "08013"})) {
                            registerError(errors, "В случае процедуры временного ввоза/вывоза, переработки, таможенного склада поле \"Срок\" должно быть заполнено.", "temporaryImportDate", "dtJava36", null, nameResolver);
                        }

                        if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                            // The year count comes from the helper. A count of exactly 5 passes,
                            // and anything above it is reported with the trailing short 1.
                            if (DatesProcedures.getYearsCountBetweenTwoDates(decl, "declarationDate", doc, "prDocumentDate") > 5L) {
                                registerError(errors, "Разность между датой выдачи документа и датой заполнения декларации более 5 лет.", "prDocumentDate", "dtJava37", null, nameResolver, (short) 1);
                            }
                        }

                        // Each 03012 document is compared with every 03011 document of the same
                        // ware. With two 03011 documents dated after it, the 03012 document gets
                        // two errors. The 03012 document is itself in docs but never matches the
                        // 03011 test.
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03012") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                            for (Instance ins : docs) {
                                if (EqualsProcedures.isEquals(ins, "PrDocumentModeCode.code", "03011") && !IsEmptyProcedures.isEmptyOrNull(ins, "prDocumentDate")) {
                                    Date date03011 = (Date) Util.get(ins, "prDocumentDate");
                                    Date date03012 = (Date) Util.get(doc, "prDocumentDate");

                                    if (date03012.before(date03011)) {
                                        registerError(errors, "Дата документа с кодом 03012 (" + Format.c(date03012, "dd.MM.yyyy") + ") должна быть больше даты документа с кодом 03011 (" + Format.c(date03011, "dd.MM.yyyy") + ").", "prDocumentDate", "dtJava38", null, nameResolver);
                                    }
                                }
                            }
                        }

                        // Any code starting with 07 needs a document name. For 07011 and 07012 the
                        // error is dtJava39 with the trailing short 1; other 07 codes get dtJava40
                        // through the overload without it.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code")) {
                            String docCode = (String) Util.get(doc, "PrDocumentModeCode.code");
                            if (docCode.startsWith("07") && IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentName")) {
                                if (("07011".equals(docCode) || "07012".equals(docCode))) {
                                    registerError(errors, "Поле \"Наименование документа\" должно быть заполнено, так как код вида документа (" + docCode + ") начинается на 07.", "prDocumentName", "dtJava39", null, nameResolver, (short) 1);
                                } else {
                                    registerError(errors, "Поле \"Наименование документа\" должно быть заполнено, так как код вида документа (" + docCode + ") начинается на 07.", "prDocumentName", "dtJava40", null, nameResolver);
                                }
                            }
                        }

                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10014") && IsEmptyProcedures.isEmptyOrNull(doc, "processingGoodsCost")) {
                            registerError(errors, "Для кода вида докумета 10014 должно быть заполнено поле \"Стоимость операций по переработке\".", "processingGoodsCost", "dtJava41", null, nameResolver);
                        }

                        // With an alpha-2 code present, a filled numeric code must form a valid
                        // pair with it. When the pair fails, the alpha-2 code matching the numeric
                        // code is looked up first and the error is bound to the alpha-2 field. If
                        // none exists, the numeric code matching the alpha-2 code is looked up and
                        // the error is bound to the numeric field. The value found, possibly null,
                        // goes to registerError as its last argument. Without a numeric code, the
                        // alpha-2 code alone must resolve.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "prefCountryCode.alpha2")) {
                            Object fix = null;
                            String field = null;
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prefCountryCode.code")) {
                                if (!ClassifierProcedures.isValidCodeAndAlpha2InCountryTSClassifier(additional, doc, configurator, "prefCountryCode.code", "prefCountryCode.alpha2", null)) {
                                    fix = ClassifierProcedures.getValidAlpha2InCountryTSClassifier(additional, doc, configurator, "prefCountryCode.code", null);
                                    field = "prefCountryCode.alpha2";

                                    if (fix == null) {
                                        fix = ClassifierProcedures.getValidCodeInCountryTSClassifier(additional, doc, configurator, "prefCountryCode.alpha2", null);
                                        field = "prefCountryCode.code";
                                    }

                                    registerError(errors, "Поле \"Код страны классификации документов, подтверждающих наличие льгот или особенности по уплате таможенных платежей\" не соответствует классификатору.", field, "dtJava42", null, nameResolver, (short) 2, fix);
                                }
                            } else {
                                if (ClassifierProcedures.getValidCodeInCountryTSClassifier(additional, doc, configurator, "prefCountryCode.alpha2", null) == null) {
                                    registerError(errors, "Поле \"Код страны классификации документов, подтверждающих наличие льгот или особенности по уплате таможенных платежей\" не соответствует классификатору.", "prefCountryCode.alpha2", "dtJava43", null, nameResolver, (short) 2);
                                }
                            }
                        }

                        String correctionKind = (String) Util.get(decl, "CorrectionKind");
                        Date docDateOff = (Date) Util.get(doc, "prDocumentDateOff");
                        Date tempImportDate = (Date) Util.get(doc, "temporaryImportDate");

                        // The two date checks against the declaration apply only when the
                        // correction kind is absent, or is neither ПВ nor ПД. An end-of-validity
                        // date before the declaration date gets the trailing short 1; a temporary
                        // term before it gets 2.
                        if (correctionKind == null || (!"ПВ".equals(correctionKind) && !"ПД".equals(correctionKind))) {
                            Date declDate = (Date) Util.get(decl, "declarationDate");

                            if (declDate != null && docDateOff != null && docDateOff.before(declDate)) {
                                registerError(errors, "Дата декларации должна быть меньше, чем дата окончания действия документа.", "prDocumentDateOff", "dtJava44", null, nameResolver, (short) 1);
                            }

                            if (declDate != null && tempImportDate != null && tempImportDate.before(declDate)) {
                                registerError(errors, "Дата декларации должна быть меньше, чем срок временного ввоза/вывоза, переработки, хранения.", "temporaryImportDate", "dtJava45", null, nameResolver, (short) 2);
                            }
                        }

                        // Runs for every correction kind. A document whose end equals its start
                        // passes.
                        Date docDateOn = (Date) Util.get(doc, "prDocumentDateOn");
                        if (docDateOn != null && docDateOff != null && docDateOff.before(docDateOn)) {
                            registerError(errors, "Дата начала действия документа должна быть меньше, чем дата окончания действия документа.", "prDocumentDateOn", "dtJava46", null, nameResolver, (short) 2);
                        }

                        // Поиск повторяющихся документов по коду, номеру, дате и коду вида платежа
                        String code = Util.get(doc, "PrDocumentModeCode.code") == null ? "" : (String) Util.get(doc, "PrDocumentModeCode.code");
                        String number = Util.get(doc, "prDocumentNumber") == null ? "" : (String) Util.get(doc, "prDocumentNumber");
                        String date = Util.get(doc, "prDocumentDate") == null ? "" : Format.c((Date) Util.get(doc, "prDocumentDate"), "dd.MM.yyyy");
                        String cp = Util.get(doc, "customsPaymentModeCodeType.code") == null ? "" : (String) Util.get(doc, "customsPaymentModeCodeType.code");
                        // A missing number, date or payment code becomes an empty string, so two
                        // documents that both lack a number still compare equal at that level. A
                        // document with no code is left out of the index. For example, take two
                        // 03011 documents with number N1, the same date and no payment code: the
                        // first fills the index and the second is reported as dtJava47.
                        if (!"".equals(code)) {
                            if (uniqueDocs.containsKey(code)) {
                                if (uniqueDocs.get(code).containsKey(number)) {
                                    if (uniqueDocs.get(code).get(number).containsKey(date)) {
                                        // Each new combination is stored at the deepest level
                                        // missing from the index. An unseen code adds all three
                                        // inner levels, an unseen number adds two, an unseen date
                                        // adds one, and an unseen payment code only adds to the
                                        // set.
                                        if (uniqueDocs.get(code).get(number).get(date).contains(cp)) {
                                            registerError(errors, "Позиция содержит повторяющийся документ с кодом " + code + ("".equals(number) ? "" : (", номером " + number)) + ("".equals(date) ? "" : (", датой " + date)) + ("".equals(cp) ? "" : (" и кодом вида платежа (льготы) " + cp)) + ".", "PrDocumentModeCode.code", "dtJava47", null, nameResolver, (short) 1);
                                        } else {
                                            uniqueDocs.get(code).get(number).get(date).add(cp);
                                        }
                                    } else {
                                        HashSet<String> hscp = new HashSet<>();
                                        hscp.add(cp);
                                        uniqueDocs.get(code).get(number).put(date, hscp);
                                    }
                                } else {
                                    HashSet<String> hscp = new HashSet<>();
                                    hscp.add(cp);
                                    HashMap<String, HashSet<String>> mapDcp = new HashMap<>();
                                    mapDcp.put(date, hscp);
                                    uniqueDocs.get(code).put(number, mapDcp);
                                }
                            } else {
                                HashSet<String> hscp = new HashSet<>();
                                hscp.add(cp);
                                HashMap<String, HashSet<String>> mapDcp = new HashMap<>();
                                mapDcp.put(date, hscp);
                                HashMap<String, HashMap<String, HashSet<String>>> mapNdcp = new HashMap<>();
                                mapNdcp.put(number, mapDcp);
                                uniqueDocs.put(code, mapNdcp);
                            }
                        }
                        // The untrimmed number is compared. An empty number is reported, and the
                        // exact uppercase phrase is accepted as is. Any other text, including that
                        // phrase in a different letter case, goes to the structure check.
                        if ("03031".equals(code)) {
                            if ("".equals(number)) {
                                registerError(errors, "Для кода вида документа 03031 поле \"Номер документа\" должно быть заполнено или содержать значение \"Регистрация сделки не требуется\".", "prDocumentNumber", "dtJava48", null, nameResolver, (short) 2);
                            } else if (!"РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ".equals(number)) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "yyFromDeclDate", "mmSimple", "ddSimple", "/", "number6", "/", "number5");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava49", null, nameResolver, (short) 2);
                                }
                            }
                        }
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09013") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                            StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "pto8OnDocDate", "/", "dd", "mm", "yy", "/", "digits7");
                            if (error != null) {
                                registerError(errors, error.getError(), "prDocumentNumber", "dtJava50", null, nameResolver, (short) 2);
                            }
                        }
                        // Only numbers that start with BY after trimming are tested, against two
                        // alternative token sequences; the number is accepted when either one
                        // fits. When both fail at index 14, the expectations of both are joined in
                        // one message. Otherwise the error from the sequence that got further is
                        // used, with the first one winning a tie.
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "01191") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber") && number.trim().startsWith("BY")) {
                            StructureError error1 = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "BY", "/", "112", " ", "digit", "digit", ".", "digit", "digit", ".", " ", "digit", "digit", "digit", " ", "digit", "digit", "digit", "digit", "digit");
                            StructureError error2 = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "BY", "/", "112", " ", "digit", "digit", ".", "digit", "digit", ".", " ", "anyT", "anyP", "digit", "digit", "digit", " ", "digit", "digit", "digit", " ", "digit", "digit", "digit", "digit", "digit");
                            if (error1 != null && error2 != null) {
                                if (error1.getIndex() == error2.getIndex() && error1.getIndex() == 14) {
                                    registerError(errors, StructureProcedures.getBeginning(error1.getIndex()) + error1.getExpected() + " или " + error2.getExpected() + ".", "prDocumentNumber", "dtJava51", null, nameResolver, (short) 1);
                                } else {
                                    registerError(errors, error1.getIndex() >= error2.getIndex() ? error1.getError() : error2.getError(), "prDocumentNumber", "dtJava52", null, nameResolver, (short) 1);
                                }
                            }
                        }
                        // The number is checked against the main sequence first. For numbers
                        // starting with 05536 or 05540, the two letter variants are tried when the
                        // main sequence fails; if either variant fits, message stays null and
                        // nothing is reported. If both fail, the main error wins when it got
                        // further than the first variant. Both stopping at 6 joins the main and
                        // first-variant expectations, and both variants stopping at 7 joins the
                        // two variants. Otherwise the variant that got further is used.
                        if ("09019".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "pto5", "/", "dd", "mm", "y", "9", "number6");
                                if (error != null) {
                                    String message = null;
                                    if (number.startsWith("05536") || number.startsWith("05540")) {
                                        // для этих таможен допустимы также номера с буквой Р или Л
                                        StructureError error1 = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "pto5", "/", "y", "Р", "digits6");
                                        StructureError error2 = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "pto5", "/", "y", "Л", "digits6");
                                        if (error1 != null && error2 != null) {
                                            if (error.getIndex() > error1.getIndex()) {
                                                message = error.getError();
                                            } else {
                                                if (error1.getIndex() == error.getIndex() && error.getIndex() == 6) {
                                                    message = StructureProcedures.getBeginning(error.getIndex()) + error.getExpected() + " или " + error1.getExpected() + ".";
                                                } else {
                                                    if (error1.getIndex() == error2.getIndex() && error1.getIndex() == 7) {
                                                        message = StructureProcedures.getBeginning(error1.getIndex()) + error1.getExpected() + " или " + error2.getExpected() + ".";
                                                    } else {
                                                        message = error1.getIndex() >= error2.getIndex() ? error1.getError() : error2.getError();
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        message = error.getError();
                                    }
                                    if (message != null) {
                                        registerError(errors, message, "prDocumentNumber", "dtJava53", null, nameResolver, (short) 2);
                                    }
                                }
                            }
                        }
                        // Each document code from here on has its own fixed token sequence for the
                        // number. An empty number is never checked, and the helper's getError text
                        // is reported with the trailing short 2.
                        if ("09025".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "pto5", "/", "y", "8", "number6");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava54", null, nameResolver, (short) 2);
                                }
                            }
                        }
                        if ("09026".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "pto5", "/", "y", "9", "number6");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava55", null, nameResolver, (short) 2);
                                }
                            }
                        }
                        if ("01012".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "number3", "countryTS", "yy", "2", "1", "8", "number6");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava56", null, nameResolver, (short) 2);
                                }
                            }
                        }
                        if ("01013".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "number3", "countryTS", "yy", "printCode", "number6");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava57", null, nameResolver, (short) 2);
                                }
                            }
                        }
                        if ("01014".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "number3", "countryTS", "yy", "0", "4", "0", "number6");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava58", null, nameResolver, (short) 2);
                                }
                            }
                        }
                        if ("01015".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "number3", "countryTS", "yy", "1", "4", "0", "number6");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava59", null, nameResolver, (short) 2);
                                }
                            }
                        }
                        if ("01016".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "number3", "countryTS", "yy", "3", "3", "3", "number6");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava60", null, nameResolver, (short) 2);
                                }
                            }
                        }
                        if ("05013".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "countryTS", "/", "02000", "/", "yy", "/", "number4");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava61", null, nameResolver, (short) 2);
                                }
                            }
                        }

                        // The term code is read as an Integer, so the attribute is expected to
                        // hold one. After unboxing, any value other than 1 or 2, such as 0 or 3,
                        // is reported.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportCode")) {
                            Integer tic = (Integer) Util.get(doc, "temporaryImportCode");
                            if (!(tic == 1 || tic == 2)) {
                                registerError(errors, "Если поле \"Код срока временного ввоза\" заполнено, то оно должно содержать 1 либо 2.", "temporaryImportCode", "dtJava62", null, nameResolver, (short) 2);
                            }
                        }
                        // This is the counterpart of the date exemption above: for 03031, a filled
                        // date is itself reported.
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03031") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                            registerError(errors, "Для кода документа 03031 поле \"Дата\" должно быть не заполнено.", "PrDocumentModeCode.code", "dtJava63", null, nameResolver, (short) 1);
                        }
                        if ((EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012")) && IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {
                            registerError(errors, "Для документа с кодом " + Util.get(doc, "PrDocumentModeCode.code") + " не заполнено поле \"Код дополнительной информации о документах\"", "PreferenciiDocID.code", "dtJava64", null, nameResolver, (short) 1);
                        }
                        // The additional-info code is checked as a pair with the document code.
                        // The value rules run only when that pair is valid. 10021 must carry 001
                        // and only then reaches the element checks. 07011 needs prefDocId1 at
                        // least two characters long, 07012 and 10021 need prefDocId1 equal to 00,
                        // and all of 07011, 07012 and 10021 need prefDocId equal to 0. Without an
                        // additional-info code none of this runs, and 07011 or 07012 get dtJava64
                        // above.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {
                            if (!ClassifierProcedures.isValidCodeInDocAdditionalInfoClassifier(additional, doc, configurator, "PrDocumentModeCode.code", "PreferenciiDocID.code")) {
                                registerError(errors, "Код дополнительной информации о документах должен соответствовать классификатору.", "PreferenciiDocID.code", "dtJava65", null, nameResolver, (short) 2);
                            } else {
                                if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021") && !IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code") && !EqualsProcedures.isEquals(doc, "PreferenciiDocID.code", "001")) {
                                    registerError(errors, "Для документа с кодом 10021 в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 1-3\" должно содержать значение \"001\".", "PreferenciiDocID.code", "dtJava66", null, nameResolver, (short) 2);
                                } else {
                                    if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {

                                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011") && (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId1") || ((String) Util.get(doc, "prefDocId1")).length() < 2)) {
                                            registerError(errors, "Для кода вида документа 07011 в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 4,5\" должно быть заполнено и содержать значение \"00\" или номер пункта перечня товаров, временно ввозимых с полным условным освобождением от уплаты таможенных пошлин, налогов.", "prefDocId1", "dtJava67", null, nameResolver, (short) 2);
                                        }

                                        if ((EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021")) && (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId1") || !EqualsProcedures.isEquals(doc, "prefDocId1", "00"))) {
                                            registerError(errors, "Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 4,5\" должно быть заполнено и содержать значение \"00\".", "prefDocId1", "dtJava68", null, nameResolver, (short) 2);
                                        }
                                        if ((EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021")) && (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId") || !EqualsProcedures.isEquals(doc, "prefDocId", "0"))) {
                                            registerError(errors, "Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элемент 6\" должно быть заполнено и содержать значение \"0\".", "prefDocId", "dtJava69", null, nameResolver, (short) 2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                nameResolver.delSet(partName);
            }
        }
    }

    /**
     * Checks every column 47 payment of one ware and adds its amount into mapG47 per payment-mode
     * code. Mode and feature codes are checked against their classifiers on applyRateDate. For
     * codes 9120 and 9130, the basis must equal one of two amounts derived from the rouble rate.
     * The payment rate must exist in the rates classifier for the ware's position and category.
     * The resolver label is removed in the finally block even if a check throws.
     */
    private void validatePaymentsPart(Instance ware,
                                      List<ControlError> errors,
                                      Map<String, Object> map,
                                      Type type,
                                      ChainNameResolver nameResolver) {
        Collection<Instance> payments = (Collection<Instance>) Util.get(ware, "payments");
        if (payments != null) {
            nameResolver.addSet("payments", " Графа 47 - Платеж №");
            try {
                for (Instance pay : payments) {
                    // A missing sortIndex is logged and replaced by 1 here, not 0 as in the other
                    // loops of this class.
                    Short index = (Short) Util.get(pay, "sortIndex");
                    if (index == null) {
                        log.error("Index in payments is null");
                        index = 1;
                    }
                    nameResolver.setIndexFor("payments", index);
                    // суммы по кодам платежей, кроме платежей с особенностями УН, УР, РП, ОП
                    if (!Util.isExistsAtLeastOneValue(pay, "featureCode.code",
                            new String[]{"УН", "УР", "РП", "ОП"})) {
                        // For example, two payments with mode code 9120 and sums 345.5 and 344.5
                        // end up as 690.0 in mapG47. validateGBG47 compares that with the column B
                        // total for the same code. A payment with feature code УН is left out of
                        // the total but is still checked below.
                        final Double paymentSumm = (Double) Util.get(pay, "paymentSum");
                        final String paymentCode = (String) Util.get(pay, "mode.code");
                        if (paymentSumm != null && paymentCode != null) {
                            if (mapG47.containsKey(paymentCode)) {
                                // BigDecimal.valueOf(double) takes the decimal text of the
                                // double, so the totals carry no long binary fractional tails.
                                mapG47.put(paymentCode, mapG47.get(paymentCode).add(BigDecimal.valueOf(paymentSumm)));
                            } else {
                                mapG47.put(paymentCode, BigDecimal.valueOf(paymentSumm));
                            }
                        }
                    }
                    //графа 47 - ТС
                    if (!ClassifierProcedures.isValidCodeInPaymentTSClassifier(map, pay, type, "mode.code", applyRateDate)) {
                        registerError(errors,
                                "Код таможенного платежа исчисления должен быть заполнен и соответствовать классификатору.",
                                "mode.code", "dtJava96", null, nameResolver);
                    } else {
                        if (!((String) Util.get(pay, "mode.code")).startsWith("91")) {
                            registerError(errors,
                                    "Код платежа для РС должен начинаться с 91.",
                                    "mode.code", "dtJava96", null, nameResolver, (short) 1);
                        }
                    }
                    //графа 47 - ТС
                    if (IsEmptyProcedures.isEmptyOrNull(pay, "basis")) {
                        registerError(errors,
                                "Основа начисления должна быть заполнена.",
                                "basis", "dtJava96", null, nameResolver);
                    } else {
                        // Membership is tested with String.contains on the text "9120,9130". The
                        // rate is looked up on the shared applyRateDate; when no rate is found,
                        // the basis is not checked at all.
                        if (Util.get(pay, "mode.code") != null
                                && "9120,9130".contains((String) Util.get(pay, "mode.code"))) {
                            // курс рубля (код валюты 643)
                            final BigDecimal currencyEx = ClassifierProcedures.getCurrencyExchangeRateOnDate(map, type, applyRateDate, "643");
                            if (currencyEx != null) {
                                final BigDecimal basis = SumProcedures.getSumOfDoubleFields(pay, "basis");
                                // The two allowed bases are the rate multiplied by 20000 and by
                                // 150000, each rounded half up to a whole number. For example,
                                // with a rate of 0.0345 they are 690 and 5175. A basis of 690.0
                                // passes because compareTo ignores scale, while 690.4 is reported
                                // with both amounts in the message.
                                final BigDecimal calcBasis1 = new BigDecimal("20000").multiply(currencyEx).setScale(0, BigDecimal.ROUND_HALF_UP);
                                final BigDecimal calcBasis2 = new BigDecimal("150000").multiply(currencyEx).setScale(0, BigDecimal.ROUND_HALF_UP);
                                if ((basis.compareTo(calcBasis1) != 0) &&
                                        (basis.compareTo(calcBasis2) != 0)) {
                                    registerError(errors,
                                            "Основа начисления должна быть "
                                                    + Format.c(calcBasis1.doubleValue(), 0)
                                                    + " или "
                                                    + Format.c(calcBasis2.doubleValue(), 0)
                                                    + ".",
                                            "basis", "dtJava96", null, nameResolver);
                                }
                            }
                        }
                    }
                    //графа 47 - ТС
                    if (IsEmptyProcedures.isEmptyOrNull(pay, "rate")) {
                        registerError(errors,
                                "Ставка должна быть заполнена.",
                                "rate", "dtJava96", null, nameResolver);
                    }
                    //графа 47 - ТС
                    if (IsEmptyProcedures.isEmptyOrNull(pay, "paymentSum")) {
                        registerError(errors,
                                "Сумма должна быть заполнена.",
                                "paymentSum", "dtJava96", null, nameResolver);
                    }
                    // As with the mode code, there is no separate emptiness test. The classifier
                    // result decides, and the message covers both an empty and an unknown feature
                    // code.
                    if (!ClassifierProcedures.isValidCodeInFeatureTSClassifier(map, pay, type, "featureCode.code", applyRateDate)) {
                        registerError(errors,
                                "Код особенности уплаты должен быть заполнен и соответствовать классификатору.",
                                "featureCode.code", "dtJava97", null, nameResolver);
                    }

                    // The rates classifier lookup needs the ware's position number, its category
                    // and the payment rate. If any of the three is empty the lookup is skipped;
                    // the gaps are reported elsewhere, position and category by validateWarePart
                    // and the rate just above.
                    if ((!IsEmptyProcedures.isEmptyOrNull(ware, "UTRate.standard")) &&
                            (!IsEmptyProcedures.isEmptyOrNull(ware, "transpCategory.code")) &&
                            (!IsEmptyProcedures.isEmptyOrNull(pay, "rate"))
                            ) {
                        final String standard = (String) Util.get(ware, "UTRate.standard");
                        final String category = (String) Util.get(ware, "transpCategory.code");
                        final Double rate = (Double) Util.get(pay, "rate");
                        if (!ClassifierProcedures.isValidRateInUTRatesClassifier(map, pay, type, standard, category, null, rate)) {
                            registerError(errors,
                                    "В справочнике \"Базовые ставки утилизационного сбора и коэффициенты\" нет записи с номером позиции "
                                            + standard + ", категорией " + category + " и коэффициентом " + rate + ".",
                                    "rate", "dtJava97", null, nameResolver);
                        }
                    }
                }
            } finally {
                nameResolver.delSet("payments");
            }
        }
    }

    /**
     * Проверка сведений о товаре
     */
    private void validateWarePart(Collection<Instance> wares, List<ControlError> errors, Map<String, Object> externalNSIContext, Type variableTypeMap, ChainNameResolver tracker) {
        // Обработка сведений о товарах
        if (wares != null) {
            // Each ware's checks run in a fixed order: its own fields first, then the value ranges
            // from the rates classifier, then the documents through validateDocumentPart, then the
            // payments through validatePaymentsPart, which adds into mapG47.
            for (Instance ware : wares) {
                // The ware's wareIndex becomes the resolver index for the "wares" label, so the
                // errors below are placed on this ware.
                Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                tracker.setIndexFor("wares", wareIndex);
                // Код категории транспортного средства
                if (IsEmptyProcedures.isEmptyOrNull(ware, "transpCategory.code")) {
                    registerError(errors, "Категория транспортного средства должна быть заполнена.", "transpCategory.code", "dtJava101", null, tracker, (short) 2);
                } else {
                    if (!ClassifierProcedures.isValidCodeInUTCategoriesClassifier(externalNSIContext, ware, variableTypeMap, "transpCategory.code")) {
                        registerError(errors, "Категория транспортного средства должна соответствовать классификатору.", "transpCategory.code", "dtJava101", null, tracker, (short) 2);
                    }
                }

                // Код товара (графа 33)
                if (EqualsProcedures.isEquals(ware, "nomenclature.code", "0000") || ClassifierProcedures.isValidCodeInNomenclatureClassifier(externalNSIContext, ware, variableTypeMap, "nomenclature.code", applyRateDate)) {
                    if (!EqualsProcedures.isEquals(ware, "WareTransferFeature.code", "001")) {
                        if (((String) Util.get(ware, "nomenclature.code")).length() < 10) {
                            registerError(errors, "Код товара (графа 33) должен быть не менее 10 цифр.", "nomenclature.code", "dtJava102", null, tracker, (short) 2);
                        }
                    }
                } else {
                    registerError(errors, "Код товара (графа 33) должен быть заполнен и соответствовать классификатору.", "nomenclature.code", "dtJava101", null, tracker, (short) 2);
                }

                // Наименование товара
                if (IsEmptyProcedures.isEmptyOrNull(ware, "description")) {
                    registerError(errors, "Наименование товара должно быть заполнено.", "description", "dtJava101", null, tracker, (short) 2);
                }

                // Количество мест
                if (IsEmptyProcedures.isEmptyOrNull(ware, "pakageQuantity")) {
                    registerError(errors, "Поле \"Количество мест для сиденья, помимо места водителя\" (графа 31.2) должно быть заполнено.", "pakageQuantity", "dtJava109", null, tracker);
                }

                // Объем двигателя
                if (IsEmptyProcedures.isEmptyOrNull(ware, "quantity")) {
                    registerError(errors, "Графа 31 - Объем двигателя должен быть заполнен.", "quantity", "dtJava109", null, tracker);
                }

                // Единица измерения объема двигателя
                if (IsEmptyProcedures.isEmptyOrNull(ware, "unit.code")) {
                    registerError(errors, "Графа 31 - Единица измерения объема двигателя должна быть заполнена.", "unit.code", "dtJava109", null, tracker);
                }

                // Графа 31 - Полная масса
                if (IsEmptyProcedures.isEmptyOrNull(ware, "exciseQuantity")) {
                    registerError(errors, "Графа 31 - Полная масса должна быть заполнена.", "exciseQuantity", "dtJava109", null, tracker);
                }

                // Графа 31 - Единица измерения полной массы
                if (IsEmptyProcedures.isEmptyOrNull(ware, "unitExcise.code")) {
                    registerError(errors, "Графа 31 - Единица измерения полной массы должна быть заполнена.", "unitExcise.code", "dtJava109", null, tracker);
                }

                // Графа 44 - представленные документы
                if (IsEmptyProcedures.isEmptySet(ware, "DTPresentedDocument")) {
                    registerError(errors, "Графа 44 - В представленные документы не внесен ни один документ.", "DTPresentedDocument.jump", "dtJava128", null, tracker, (short) 1);
                }

                // Идентификационный номер (VIN)
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoVin")) {
                    registerError(errors, "Идентификационный номер (VIN) должен быть заполнен.", "utAutoVin", "dtJava96", null, tracker);
                } else {
                    // The character class lists everything outside uppercase A to H, J to N, P, R
                    // to Z and the digits. So I, O, Q, lowercase letters, spaces and punctuation
                    // are what the helper returns for the message, while an all-valid VIN yields
                    // the empty string.
                    String notValidSymbols = ControlProcedures.getNotValidSymbols((String) Util.get(ware, "utAutoVin"), "[^A-HJ-NPR-Z0-9]");
                    if (!"".equals(notValidSymbols)) {
                        registerError(errors, "Идентификационный номер (VIN) содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".", "utAutoVin", "dtJava96", null, tracker);
                    }
                }

                // Марка транспортного средства
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoMark")) {
                    registerError(errors, "Марка транспортного средства должна быть заполнена.", "utAutoMark", "dtJavaXX", null, tracker, (short) 1);
                }

                // Модель транспортного средства
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoModel")) {
                    registerError(errors, "Модель транспортного средства должна быть заполнена.", "utAutoModel", "dtJavaXX", null, tracker, (short) 1);
                }

                // Номер позиции из Перечня видов и категорий
                if (IsEmptyProcedures.isEmptyOrNull(ware, "UTRate.standard")) {
                    registerError(errors, "Номер позиции из перечня видов и категорий транспортных средств должен быть заполнен.", "UTRate.standard", "dtJava96", null, tracker);
                } else if (!ClassifierProcedures.isValidStandardInUTRatesClassifier(externalNSIContext, ware, variableTypeMap, "UTRate.standard")) {
                    registerError(errors, "Номер позиции из перечня видов и категорий транспортных средств должен соответствовать классификатору.", "UTRate.standard", "dtJava96", null, tracker);
                }

                // Дата выпуска
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoDateIssue")) {
                    registerError(errors, "Дата выпуска должна быть заполнена.", "utAutoDateIssue", "dtJava96", null, tracker);
                }

                // The range checks need all seven fields. Because quantity and exciseQuantity are
                // non-empty here, volume and weight are not null when unboxed in the comparisons
                // below.
                if (!IsEmptyProcedures.isEmptyOrNull(ware, "transpCategory.code")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "UTRate.standard")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "quantity")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "unit.code")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "exciseQuantity")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "unitExcise.code")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "utAutoDateIssue")
                        ) {

                    String standard = (String) Util.get(ware, "UTRate.standard");
                    String code = (String) Util.get(ware, "transpCategory.code");

                    // The rates record is found by position number and category. When none exists,
                    // no range is checked and no error is added here; the position number alone
                    // was already checked against the classifier above.
                    Instance rate = ClassifierProcedures.getValidRateInUTRatesClassifier(externalNSIContext, variableTypeMap, standard, code);

                    if (rate != null) {
                        // 31 графа. Объем двигателя
                        Double volume = (Double) Util.get(ware, "quantity");
                        Double volumeMore = (Double) Util.get(rate, "volumeMore");
                        Double volumeLess = (Double) Util.get(rate, "volumeLess");
                        // A volume passes when it is above volumeMore and at most volumeLess, and
                        // either bound may be absent. For example, with bounds 1000 and 2000, a
                        // volume of 1000 or 2001 is reported, while 1000.5 or 2000 passes. The
                        // message lists only the bounds that exist.
                        if ((volumeMore != null && volume <= volumeMore) || (volumeLess != null && volume > volumeLess)) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Для категории " + code + " и номера перечня " + standard + " объем двигателя должен быть");
                            if (volumeMore != null) {
                                sb.append(" от " + Format.c(volumeMore));
                            }
                            if (volumeLess != null) {
                                sb.append(" до " + Format.c(volumeLess));
                            }
                            sb.append(" СМ3.");
                            registerError(errors, sb.toString(), "quantity", "dtJava97", null, tracker);
                        }
                        // 31 графа. Полная масса (код единицы 166 переводится делением на 1000)
                        Double weight = (Double) Util.get(ware, "exciseQuantity");
                        // new BigDecimal(double) takes the exact binary value, and division by
                        // 1000 always terminates, so divide needs no MathContext; the result is
                        // then rounded half up to three places. For example, 3500.0 becomes 3.500
                        // and 1234.5678 becomes 1.235. Other units are compared as entered.
                        if (weight != null && "166".equals(Util.get(ware, "unitExcise.code")))
                            weight = new BigDecimal(weight).divide(new BigDecimal("1000")).setScale(3, RoundingMode.HALF_UP).doubleValue();
                        Double weightMore = (Double) Util.get(rate, "weightMore");
                        Double weightLess = (Double) Util.get(rate, "weightLess");
                        // The same rule as for the volume, open below and closed above: with
                        // weightMore 3.5, a weight of exactly 3.5 is reported.
                        if ((weightMore != null && weight <= weightMore) || (weightLess != null && weight > weightLess)) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Для категории " + code + " и номера перечня " + standard + " полная масса должна быть");
                            if (weightMore != null) {
                                sb.append(" от " + Format.c(weightMore));
                            }
                            if (weightLess != null) {
                                sb.append(" до " + Format.c(weightLess));
                            }
                            sb.append(" ТПМ.");
                            registerError(errors, sb.toString(), "exciseQuantity", "dtJava97", null, tracker);
                        }
                    }
                }

                // Графа 47 - платежи
                if (IsEmptyProcedures.isEmptySet(ware, "payments")) {
                    registerError(errors, "Графа 47 - Платежи не рассчитаны.", "payments.jump", "dtJava129", null, tracker, (short) 2);
                }

                // Documents are checked before payments. Both use the same tracker, and each adds
                // and removes its own label around its loop.
                validateDocumentPart(ware, errors, externalNSIContext, variableTypeMap, tracker);

                validatePaymentsPart(ware, errors, externalNSIContext, variableTypeMap, tracker);

            }
        }
    }

    /**
     * Полная проверка стран
     */
    private void fullCountryCheck(List<ControlError> errors, Map<String, Object> externalNSIContext, Instance instance, Type variableTypeMap, ChainNameResolver tracker, String errPrefix,
                                  String counryCode, String countryAlpha2, String countryShort) {
        // 1. Алфавитный код страны (обязательно для заполнения) (запись классификатора по alfa-2)
        // 2. Алфавитный код страны, краткое название (соответствуют записи классификатора)
        // 3. Цифровой код страны, если заполнен, должен соответствовать алфавитному коду
        if (IsEmptyProcedures.isEmptyOrNull(instance, countryAlpha2)) {
            // The alpha-2 code drives the whole check: when it is empty or unknown, the name and
            // the numeric code are not compared at all.
            registerError(errors, errPrefix + ": " + "Буквенный код страны должен быть заполнен.", countryAlpha2, "utJavaXX", null, tracker);
        } else {
            // The lookup uses declarationDate, the field set by validate.
            Instance country = (Instance) ClassifierProcedures.getValidCountryTSClassifierByAlpha2(externalNSIContext, instance, variableTypeMap, countryAlpha2, declarationDate);
            if (country == null) {
                registerError(errors, errPrefix + ": " + "Буквенный код страны должен соответствовать классификатору.", countryAlpha2, "utJavaXX", null, tracker);
            } else {
                // The name must equal the classifier's short name exactly, letter case included,
                // so a name left empty also fails here.
                if (!Util.get(country, "short").equals(Util.get(instance, countryShort))) {
                    registerError(errors, errPrefix + ": " + "Название страны должно соответствовать классификатору.", countryShort, "utJavaXX", null, tracker);
                }
                // The numeric code is optional; only a code that is present is compared with the
                // record found by alpha-2.
                if (Util.get(instance, counryCode) != null && !Util.get(country, "code").equals(Util.get(instance, counryCode))) {
                    registerError(errors, errPrefix + ": " + "Цифровой код страны должен соответствовать буквенному коду.", counryCode, "utJavaXX", null, tracker);
                }
            }
        }
    }
}
