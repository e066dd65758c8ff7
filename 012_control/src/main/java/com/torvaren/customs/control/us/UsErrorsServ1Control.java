/*
 * Validates a declaration record, or a single ware taken from one, and returns the ControlError
 * entries that registerError collects. validate first stores the declaration date and the
 * rate-application date in fields. For a whole declaration it then checks the header: declarant,
 * filler, contacts, dispatch country and payment details. Next it walks each ware through its
 * vehicle fields, presented documents and payments. For DTUS instances it finally compares payment
 * totals per code. The totals build up in two maps: mapB from the header payment details and
 * mapG47 from ware payments, so the header pass must run before the ware pass and the comparison
 * must run last. A ChainNameResolver tracks the current collection and entry index, so every
 * message names the entry it refers to.
 */
package com.torvaren.customs.control.us;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.ControlProcedures;
import com.torvaren.customs.control.utils.DatesProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.StructureError;
import com.torvaren.customs.control.utils.StructureProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * validate writes the two date fields, and the helper methods read them for classifier lookups and
 * date comparisons, so a helper called before validate has set them would see whatever the
 * previous call left. The two total maps are only added to in this class, through the header and
 * ware passes.
 */
public class UsErrorsServ1Control extends CommonControl implements PaymentConstants {

    /**
     * Used only to log collection entries whose sortIndex is missing, just before a default index
     * is put in its place so the name resolver still gets a number.
     */
    private static final Logger log = Logger.getLogger(UsErrorsServ1Control.class);

    /**
     * Declaration date, copied from the declaration in validate. It is the lookup date for
     * country, payment, mode and certificate classifiers, and the reference for power-of-attorney
     * dates. It stays null when the declaration has none, and the date comparisons then skip
     * themselves.
     */
    private Date declarationDate;
    /**
     * Date for rate-dependent lookups: payment codes, feature codes and the nomenclature
     * classifier. validate falls back to declarationDate when the declaration leaves it empty.
     */
    private Date applyRateDate;
    /**
     * For each ware payment code (mode.code), the sum of the paymentSum values that
     * validatePaymentsPart collected. Entries whose feature code is УН, УР, РП or ОП are left out
     * of these totals.
     */
    private final Map<String, BigDecimal> mapG47 = new HashMap<String, BigDecimal>();
    /**
     * For each header payment code, the sum of the calculationDetalis amounts that
     * validateCalculationDetailsPart collected. validateGBG47 compares these totals with mapG47.
     */
    private final Map<String, BigDecimal> mapB = new HashMap<String, BigDecimal>();

    @Override
    public short getControlType() {
        return 2;
    }

    @Override
    public short getSeverity() {
        return 1;
    }

    /**
     * Chooses the scope by instance type. DTUS and DTEDUS are whole declarations: the header is
     * checked first, then the wares collection is walked. DTUSWare is a single ware: its dates
     * come from the parent declaration and it is wrapped in a one-element list. Any other type
     * leaves wares null, so the method returns an empty list. The totals comparison runs only for
     * DTUS, after both maps have been filled in this call.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> stterms, Type type, Instance inst) {
        List<ControlError> listWithErrors = new ArrayList<ControlError>();
        // One resolver serves the whole call. Helpers add a collection label, set the current
        // index and remove the label in a finally block, so the position text attached to each
        // error depends on which helper is running.
        ChainNameResolver nameResolver = new ChainNameResolver();

        Collection<Instance> wares = null;
        if (Util.instanceOf(inst, "DTUS") || Util.instanceOf(inst, "DTEDUS")) {
            declarationDate = (Date) Util.get(inst, "declarationDate");
            applyRateDate = (Date) Util.get(inst, "applyRateDate");
            // A missing rate date falls back to the declaration date, so the payment, feature and
            // nomenclature lookups use the same date as the header checks.
            if (applyRateDate == null) {
                applyRateDate = declarationDate;
            }
            // Must run before validateWarePart and validateGBG47. Through
            // validateCalculationDetailsPart it fills mapB, which the comparison at the end reads.
            validateDeclarationPart(inst, listWithErrors, stterms, type, nameResolver);
            // Registers the ware label here, so that validateWarePart can set a per-ware index and
            // nested document and payment messages read as belonging to that ware.
            nameResolver.addSet("wares", "Товар №");
            wares = (Collection<Instance>) Util.get(inst, "wares");
        } else if (Util.instanceOf(inst, "DTUSWare")) {
            // For a single ware both dates are read from the owning declaration, so its classifier
            // checks use the same dates a full declaration check would use.
            Instance decl = (Instance) Util.get(inst, "declaration");
            declarationDate = (Date) Util.get(decl, "declarationDate");
            applyRateDate = (Date) Util.get(decl, "applyRateDate");
            if (applyRateDate == null) {
                applyRateDate = declarationDate;
            }
            // A fresh list lets validateWarePart treat the lone ware exactly like a declaration's
            // wares collection.
            wares = new ArrayList<Instance>();
            wares.add(inst);
        }
        // Runs for both scopes. With a null collection, when the type matched neither branch, it
        // does nothing.
        validateWarePart(wares, listWithErrors, stterms, type, nameResolver);
        // DTEDUS and single-ware calls skip the comparison. In a single-ware call the header
        // details are never read, so mapB gets no additions from it.
        if (Util.instanceOf(inst, "DTUS")) {
            validateGBG47(listWithErrors, stterms, type, nameResolver);
        }
        return listWithErrors;
    }

    /**
     * Walks the header payment codes and, for each code that also has ware payments, compares the
     * two totals. Codes present in only one map produce no message. Example: mapB holds 150.00 for
     * code A and mapG47 holds 149.99 for code A. The difference 0.01 is above 0.0001, so one error
     * reports both sums formatted by Format.c with 0 digits. The error is attached to
     * calculationDetalis.
     */
    private void validateGBG47(List<ControlError> errors, Map<String, Object> stterms, Type type, ChainNameResolver nameResolver) {
        for (String paymentCode : mapB.keySet()) {
            if (mapG47.containsKey(paymentCode)) {
                // The BigDecimal totals are compared as doubles within an absolute tolerance of
                // 0.0001, so differences left by double-to-BigDecimal conversion do not count as
                // mismatches.
                if (Math.abs(mapB.get(paymentCode).doubleValue() - mapG47.get(paymentCode).doubleValue()) > 0.0001) {
                    registerError(errors, "Графа В. "
                            + "Сумма платежа " + Format.c(Double.valueOf(mapB.get(paymentCode).doubleValue()), 0)
                            + " для кода " + paymentCode + " не совпадает с суммой всех платежей "
                            + Format.c(Double.valueOf(mapG47.get(paymentCode).doubleValue()), 0)
                            + " из графы 47 по всем товарам.",
                            "calculationDetalis", "dtJava20", null, nameResolver);
                }
            }
        }
    }

    /**
     * Checks the header of a whole declaration in a fixed order. First come procedure and mode and
     * the correction number format. Then the dates. Then the declarant, split by individual
     * (DTUSFL, DTEDUSFL) or organisation. Then the filler and power of attorney, the contacts, the
     * presence of wares, dependent contract fields, the correction kind and the dispatch country.
     * The payment details come last. Reads the declarationDate field, so validate must set it
     * first.
     */
    private void validateDeclarationPart(Instance decl,
            List<ControlError> errors, Map<String, Object> stterms, Type type, ChainNameResolver nameResolver) {

        // The procedure and mode checks, like several other structural checks here, call the
        // registerError overload that takes an extra short argument, here 2. Most field checks use
        // the shorter overload.
        if (IsEmptyProcedures.isEmptyOrNull(decl, "customsProcedure")) {
            registerError(errors, "Графа 1 - Тип перемещения должен быть заполнен.", "customsProcedure", "dtJava143", null, nameResolver, (short) 2);
        }
        if (IsEmptyProcedures.isEmptyOrNull(decl, "CustomsMode.code")) {
            registerError(errors, "Графа 1 - Таможенная процедура должна быть заполнена.", "CustomsMode.code", "dtJava143", null, nameResolver, (short) 2);
        }

        // The number of the corrected document is checked only when present. checkStructure
        // matches it against the token sequence pto5OnDocDate, slash, day, month, year, slash,
        // number7. The code treats a null result as a match and otherwise reports the returned
        // message text.
        if (!IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionRegNum")) {
            StructureError error = StructureProcedures.checkStructure(stterms, decl, "CorrectionRegNum", "pto5OnDocDate", "/", "ddSimple", "mmSimple", "yySimple", "/", "number7");
            if (error != null) {
                registerError(errors, error.getError(), "CorrectionRegNum", "utJava1", null, nameResolver, (short) 2);
            }
        }

        // An empty declaration date is reported only here. Later date comparisons test for null
        // themselves and are skipped instead of repeating this message.
        if (IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
            registerError(errors, "Дата составления РС должна быть заполнена.", "declarationDate",
                    "utJavaXX", null, nameResolver);
        }
        // Individuals and organisations keep their identity in different attribute groups
        // (declarantIdCard versus declarant and declarantBranch). Each branch therefore checks its
        // own attributes and passes its own country attribute paths to fullCountryCheck.
        if (Util.instanceOf(decl, "DTUSFL") || Util.instanceOf(decl, "DTEDUSFL")) {
            // Исходящий номер
            if (IsEmptyProcedures.isEmptyOrNull(decl, "outNumber")) {
                // For individuals a missing outgoing number uses the overload with the extra short
                // 1, unlike the organisation branch below, which uses the default overload.
                registerError(errors, "Исходящий номер не заполнен.", "outNumber",
                        "utJavaXX", null, nameResolver, (short) 1);
            }
            // Номер документа
            if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.number")) {
                registerError(errors, "Графа 14: Номер документа должен быть заполнен.", "declarantIdCard.number",
                        "utJavaXX", null, nameResolver);
            }
            // Дата документа
            if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.dateOfGrant")) {
                registerError(errors, "Графа 14: Дата документа должна быть заполнена.", "declarantIdCard.dateOfGrant",
                        "utJavaXX", null, nameResolver);
            }
            // Фамилия, имя, отчество
            if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.FIO")) {
                registerError(errors, "Графа 14: Фамилия, имя, отчество должны быть заполнены.", "declarantIdCard.FIO",
                        "utJavaXX", null, nameResolver);
            }
            // The personal number is checked only when filled. It must be seven digits, one Latin
            // capital letter, three digits, the Latin letters PB and one digit. A look-alike
            // Cyrillic letter fails the regex, which is why the message warns about Cyrillic
            // characters.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.numberRB") && !((String) Util.get(decl, "declarantIdCard.numberRB")).matches("\\d{7}[A-Z]\\d{3}PB\\d")) {
                registerError(errors, "Графа 14: Личный номер содержит некорректное значение. Убедитесь, что введенное значение не содержит кириллических символов",
                        "declarantIdCard.numberRB", "utJavaXX", null, nameResolver);
            }
            // Населенный пункт
            if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.city")) {
                registerError(errors, "Графа 14: Населенный пункт должен быть заполнен.", "declarantIdCard.city",
                        "utJavaXX", null, nameResolver);
            }
            // Улица, дом
            if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCard.streetHouse")) {
                registerError(errors, "Графа 14: Улица, дом должны быть заполнены.", "declarantIdCard.streetHouse",
                        "utJavaXX", null, nameResolver);
            }
            // Страна
            fullCountryCheck(errors, stterms, decl, type, nameResolver, "Графа 14", "declarantIdCardRegCountry.code", "declarantIdCardRegCountry.alpha2", "declarantIdCardRegCountry.short");

            // Checked in addition to fullCountryCheck. When the alpha-2 code resolves, that method
            // already compares the short name, so an empty name can produce both its mismatch
            // message and this one.
            if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantIdCardRegCountry.short")) {
                registerError(errors, "Графа 14: Название страны должно быть заполнено.", "declarantIdCardRegCountry.short",
                        "utJavaXX", null, nameResolver);
            }
        } else {
            // Исходящий номер
            if (IsEmptyProcedures.isEmptyOrNull(decl, "outNumber")) {
                registerError(errors, "Графа 14: Исходящий номер должен быть заполнен.", "outNumber",
                        "utJavaXX", null, nameResolver);
            }

            // Наименование организации
            if (IsEmptyProcedures.isEmptyOrNull(decl, "declarant.name")) {
                registerError(errors, "Графа 14: Наименование организации должно быть заполнено.", "declarant.name",
                        "utJavaXX", null, nameResolver);
            }

            // УНП организации
            if (IsEmptyProcedures.isEmptyOrNull(decl, "declarant.code")) {
                registerError(errors, "Графа 14: УНП организации должно быть заполнено.", "declarant.code",
                        "utJavaXX", null, nameResolver);
            }

            // Населенный пункт
            if (IsEmptyProcedures.isEmptyOrNull(decl, "declarant.city")) {
                registerError(errors, "Графа 14: Населенный пункт должен быть заполнен.", "declarant.city",
                        "utJavaXX", null, nameResolver);
            }

            // Улица и дом
            if (IsEmptyProcedures.isEmptyOrNull(decl, "declarant.streetHouse")) {
                registerError(errors, "Графа 14: Улица, дом должны быть заполнены.", "declarant.streetHouse",
                        "utJavaXX", null, nameResolver);
            }

            // The organisation's registration country goes through the same chain as the
            // individual's: alpha-2, then short name, then numeric code.
            fullCountryCheck(errors, stterms, decl, type, nameResolver, "Графа 14", "declarantOrgRegCountryCode.code", "declarantOrgRegCountryCode.alpha2", "declarantOrgRegCountryCode.short");

            // Структурное подразделение проверяется, если заполнено хотя бы одно его поле
            if (IsEmptyProcedures.isAtLeastOneFieldIsNotEmpty(decl, "declarantBranch.name", "declarantBranch.code", "declarantOrgBranchCountry.alpha2", "declarantOrgBranchCountry.short")) {
                if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantBranch.name")) {
                    registerError(errors, "Графа 14: Наименование структурного подразделения должно быть заполнено.", "declarantBranch.name",
                            "utJavaXX", null, nameResolver);
                }
                if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantBranch.code")) {
                    registerError(errors, "Графа 14: УНП структурного подразделения должен быть заполнен.", "declarantBranch.code",
                            "utJavaXX", null, nameResolver);
                }
                if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantOrgBranchCountry.alpha2")) {
                    registerError(errors, "Графа 14: Буквенный код страны регистрации структурного подразделения должен быть заполнен.", "declarantOrgBranchCountry.alpha2",
                            "utJavaXX", null, nameResolver);
                }
                if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantOrgBranchCountry.short")) {
                    registerError(errors, "Графа 14: Наименование страны регистрации структурного подразделения должно быть заполнено.", "declarantOrgBranchCountry.short",
                            "utJavaXX", null, nameResolver);
                }
                if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantBranch.city")) {
                    registerError(errors, "Графа 14: Населенный пункт структурного подразделения должен быть заполнен.", "declarantBranch.city",
                            "utJavaXX", null, nameResolver);
                }
                if (IsEmptyProcedures.isEmptyOrNull(decl, "declarantBranch.streetHouse")) {
                    registerError(errors, "Графа 14: Улица и дом структурного подразделения должны быть заполнены.", "declarantBranch.streetHouse",
                            "utJavaXX", null, nameResolver);
                }
            }
        }

        // Filler identity fields (box 54) are required whatever the kind of declarant.
        if (IsEmptyProcedures.isEmptyOrNull(decl, "filler.number")) {
            registerError(errors, "Графа 54: Номер документа должен быть заполнен.", "filler.number",
                    "utJavaXX", null, nameResolver);
        }
        if (IsEmptyProcedures.isEmptyOrNull(decl, "filler.dateOfGrant")) {
            registerError(errors, "Графа 54: Дата документа должна быть заполнена.", "filler.dateOfGrant",
                    "utJavaXX", null, nameResolver);
        }
        if (IsEmptyProcedures.isEmptyOrNull(decl, "filler.surname")) {
            registerError(errors, "Графа 54: Поле \"Фамилия\" должно быть заполнено.", "filler.surname",
                    "utJavaXX", null, nameResolver);
        }
        if (IsEmptyProcedures.isEmptyOrNull(decl, "filler.name")) {
            registerError(errors, "Графа 54: Поле \"Имя\" должно быть заполнено.", "filler.name",
                    "utJavaXX", null, nameResolver);
        }
        // Power-of-attorney dates are compared only with a known declarationDate. The issue date
        // may equal the declaration date but must not follow it. The expiry must be strictly
        // later, so an expiry on the same day as the declaration is reported.
        if (declarationDate != null) {
            // Дата выдачи документа, удостоверяющего полномочия
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDate")
                    && declarationDate.before((Date) Util.get(decl, "filler.prDocDate"))) {
                registerError(errors, "Графа 10. Доверенность. Дата выдачи документа, удостоверяющего полномочия ("
                        + Format.c((Date) Util.get(decl, "filler.prDocDate"))
                        + "), должна быть меньше либо равна дате составления РС ("
                        + Format.c(declarationDate) + ").",
                        "filler.prDocDate", "РС-10.1", null, nameResolver);
            }
            // Срок действия документа, удостоверяющего полномочия
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDateOff")
                    && !declarationDate.before((Date) Util.get(decl, "filler.prDocDateOff"))) {
                registerError(errors, "Графа 10. Доверенность. Срок действия документа, удостоверяющего полномочия ("
                        + Format.c((Date) Util.get(decl, "filler.prDocDateOff"))
                        + "), должен быть больше, чем дата составления РС ("
                        + Format.c(declarationDate) + ").",
                        "filler.prDocDateOff", "РС-10.2", null, nameResolver);
            }
        }

        // validateContacts reports an empty contact collection as an error, and otherwise checks
        // each contact entry.
        Collection<Instance> contacts = (Collection<Instance>) Util.get(decl, "USContactListFiller");
        validateContacts(contacts, errors, stterms, type, nameResolver);
        // The register number is checked only when non-null. It is looked up through the
        // licenseNumber sub-attribute of the ByNumber classifier as of declarationDate.
        if (Util.get(decl, "fillerDTCertificateNumber.licenseNumber") != null) {
            if (!ClassifierProcedures.isValidSubInClassifier(stterms, type, decl, "fillerDTCertificateNumber", "licenseNumber", "ByNumber", declarationDate)) {
                registerError(errors, "Графа 54: Поле \"Реестр\" должно соответствовать классификатору.", "fillerDTCertificateNumber.licenseNumber",
                        "utJavaXX", null, nameResolver);
            }
        }

        // Power-of-attorney number and date become mandatory for DTUSUL declarations, or when any
        // contract or certificate detail is present. For example, a filled contract date alone
        // makes both required for an individual declarant.
        if (Util.instanceOf(decl, "DTUSUL") || !(Util.get(decl, "fillerDTContractNumber") == null) || !(Util.get(decl, "fillerDTContractDate") == null) || !(Util.get(decl, "fillerDTCertificateNumber.licenseNumber") == null)) {
            if (IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocNumber")) {
                registerError(errors, "Графа 54: Поле \"Номер доверенности\" должно быть заполнено.", "filler.prDocNumber",
                        "utJavaXX", null, nameResolver);
            }
            if (IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDate")) {
                registerError(errors, "Графа 54: Поле \"Дата доверенности\" должно быть заполнено.", "filler.prDocDate",
                        "utJavaXX", null, nameResolver);
            }
        }

        // A declaration with no wares gets one structural error here. The per-ware checks
        // themselves are started from validate, not from this method.
        Collection<Instance> wares = (Collection<Instance>) Util.get(decl, "wares");
        if (wares.isEmpty()) {
            registerError(errors, "РС должен содержать хотя бы один товар.", "wares",
                    "utJavaXX", null, nameResolver, (short) 2);
        }
        // getRequiredFields receives four related attributes. The loop treats element 0 as the
        // filled field that triggers the rule and each later element as a missing field, giving
        // one message per missing field that names both descriptions. A null result means nothing
        // is reported.
        String[] fields = IsEmptyProcedures.getRequiredFields(decl, "fillerDTContractNumber", "fillerDTContractDate", "fillerDTCertificateNumber.licenseNumber", "filler.certificateNumber");
        if (fields != null) {
            for (int i = 1; i < fields.length; ++i) {
                registerError(errors, "Поле \"" + Util.getSimpleDescription(decl.getType().getAttribute(fields[i]))
                        + "\" должно быть заполнено, поскольку заполнено поле \""
                        + Util.getSimpleDescription(decl.getType().getAttribute(fields[0]))
                        + "\".",
                        fields[i], "dtJava4", null, nameResolver);
            }
        }

        // A correction of kind ПВ must carry the registration number of the corrected document.
        // Its format was already checked above when present.
        if (EqualsProcedures.isEquals(decl, "CorrectionKind", "ПВ") && IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionRegNum")) {
            registerError(errors, "Для корректируемой декларации (ПВ) должно быть заполнено поле \"Рег. номер корректируемого документа \"", "CorrectionRegNum",
                    "dtJava143", null,
                    nameResolver, (short) 2);
        }

        // The three dispatch-country fields are each required on their own, so an empty country
        // produces three messages, all with the extra short 2.
        if (IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.code")) {
            registerError(errors, "Графа 15 - Цифровой код страны отправления должен быть заполнен.", "DispatchCountry.code",
                    "dtJava143", null,
                    nameResolver, (short) 2);
        }

        if (IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.alpha2")) {
            registerError(errors, "Графа 15 - Буквенный код страны отправления должен быть заполнен.", "DispatchCountry.alpha2",
                    "dtJava143", null,
                    nameResolver, (short) 2);
        }

        if (IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.short")) {
            registerError(errors, "Графа 15 - Краткое наименование страны отправления должно быть заполнено.", "DispatchCountry.short",
                    "dtJava143", null,
                    nameResolver, (short) 2);
        }

        // codesValid records whether the numeric and alpha-2 codes each passed their own
        // classifier check. The pair check runs only when both are filled and both are
        // individually valid, so one wrong code yields one message and not an extra pair mismatch.
        boolean codesValid = true;
        if (!IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.code")) {
            if (!ClassifierProcedures.isValidCodeInCountryTSClassifier(stterms, decl, decl.getType(), "DispatchCountry.code", null)) {
                codesValid = false;
                registerError(errors, "Графа 15 - Поле цифровой код страны отправления должно соответствовать классификатору.", "DispatchCountry.code",
                        "dtJava14", null,
                        nameResolver);
            }
        }

        if (!IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.alpha2")) {
            if (!ClassifierProcedures.isValidAlpha2InCountryTSClassifier(stterms, decl, decl.getType(), "DispatchCountry.alpha2", null)) {
                codesValid = false;
                registerError(errors, "Графа 15 - Поле буквенный код страны отправления должно соответствовать классификатору.", "DispatchCountry.alpha2",
                        "dtJava15", null,
                        nameResolver);
            }
        }

        if (codesValid && !IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.code")
                && !IsEmptyProcedures.isEmptyOrNull(decl, "DispatchCountry.alpha2")
                && !ClassifierProcedures.isValidCodeAndAlpha2InCountryTSClassifier(stterms, decl, decl.getType(), "DispatchCountry.code", "DispatchCountry.alpha2", null)) {
            registerError(errors, "Графа 15 - Поля буквенный и цифровой код страны отправления должны соответствовать классификатору.", "DispatchCountry.code",
                    "dtJava16", null,
                    nameResolver);
        }

        // The payment details are checked last. This call also adds the header sums to mapB for
        // the comparison that validate runs after the wares.
        validateCalculationDetailsPart(decl, errors, stterms, type, nameResolver);
    }

    /**
     * Checks each payment-detail entry and adds its sum to mapB under its payment code. An empty
     * or missing collection produces a single error instead, without any entry position. Inside
     * the loop the resolver index is set per entry, and the finally block removes the label even
     * if a check throws.
     */
    private void validateCalculationDetailsPart(Instance decl,
            List<ControlError> errors, Map<String, Object> stterms, Type type,
            ChainNameResolver nameResolver) {
        Collection<Instance> calcDetails = (Collection<Instance>) Util.get(decl, "calculationDetalis");
        if (calcDetails != null && !calcDetails.isEmpty()) {
            nameResolver.addSet("calculationDetalis", " Графа B - Платеж № ");
            try {
                for (Instance calc : calcDetails) {
                    // A missing sortIndex is logged and replaced by 0, so the messages for that
                    // entry still get a position.
                    Short index = (Short) Util.get(calc, "sortIndex");
                    if (index == null) {
                        log.error("Index in calculationDetalis is null");
                        index = 0;
                    }
                    nameResolver.setIndexFor("calculationDetalis", index);
                    String paymentCode = (String) Util.get(calc, "payment.code");
                    Double paymentSumm = (Double) Util.get(calc, "sum");
                    // Only entries with both a code and a sum count toward the total, and repeated
                    // codes add up: entries of 100 and 50 under one code give 150. Because
                    // BigDecimal is built from the double, the total carries the double's binary
                    // value, which the later comparison tolerates.
                    if (paymentCode != null && paymentSumm != null) {
                        if (mapB.containsKey(paymentCode)) {
                            mapB.put(paymentCode, mapB.get(paymentCode).add(new BigDecimal(paymentSumm.doubleValue())));
                        } else {
                            mapB.put(paymentCode, new BigDecimal(paymentSumm.doubleValue()));
                        }
                    }

                    // Exactly one of unp.code and idNumberFL must be filled. Both empty or both
                    // filled are reported, always on the unp.code attribute.
                    if (IsEmptyProcedures.isEmptyOrNull(calc, "unp.code") && IsEmptyProcedures.isEmptyOrNull(calc, "idNumberFL")
                            || !IsEmptyProcedures.isEmptyOrNull(calc, "unp.code") && !IsEmptyProcedures.isEmptyOrNull(calc, "idNumberFL")) {
                        registerError(errors, "Должно быть заполнено либо поле \"УНП\", либо поле \"Идентификационный номер физического лица\".", "unp.code",
                                "dtJava20", null,
                                nameResolver);
                    }

                    // An entry without a sum is reported here and, as the accumulation above
                    // shows, is not counted in mapB.
                    if (IsEmptyProcedures.isEmptyOrNull(calc, "sum")) {
                        registerError(errors, "Поле \"Сумма\" должно быть заполнено.", "sum",
                                "dtJava20", null,
                                nameResolver);
                    }

                    if (IsEmptyProcedures.isEmptyOrNull(calc, "numberDoc")) {
                        registerError(errors, "Поле \"Номер платежного документа\" должно быть заполнено.", "numberDoc",
                                "dtJava20", null,
                                nameResolver);
                    }

                    if (IsEmptyProcedures.isEmptyOrNull(calc, "docDate")) {
                        registerError(errors, "Поле \"Дата платежного документа\" должно быть заполнено.", "docDate",
                                "dtJava20", null,
                                nameResolver);
                    }

                    // Payment and mode codes go to their classifiers only when present, each
                    // looked up as of declarationDate. An empty code therefore produces only the
                    // fill-in message.
                    if (IsEmptyProcedures.isEmptyOrNull(calc, "payment.code")) {
                        registerError(errors, "Поле \"Код вида платежа\" должно быть заполнено.", "payment.code",
                                "dtJava20", null,
                                nameResolver);
                    } else {
                        if (!ClassifierProcedures.isValidCodeInClassifier(stterms, type, calc, "payment", declarationDate)) {
                            registerError(errors, "Поле \"Код вида платежа\" должно соответствовать классификатору.", "payment.code",
                                    "dtJava20", null,
                                    nameResolver);
                        }
                    }

                    if (IsEmptyProcedures.isEmptyOrNull(calc, "mode.code")) {
                        registerError(errors, "Поле \"Код способа платежа\" должно быть заполнено.", "mode.code",
                                "dtJava20", null,
                                nameResolver);
                    } else {
                        if (!ClassifierProcedures.isValidCodeInClassifier(stterms, type, calc, "mode", declarationDate)) {
                            registerError(errors, "Поле \"Код способа платежа\" должно соответствовать классификатору.", "mode.code",
                                    "dtJava20", null,
                                    nameResolver);
                        }
                    }

                    // A rate of exactly 1 is flagged with the extra short 1 but not otherwise
                    // blocked. Only a Double value equal to 1.0 matches this equals call.
                    if (new Double(1d).equals(Util.get(calc, "currencyRate.currency"))) {
                        registerError(errors, "Обратите внимание. Поле Курс валюты содержит значение 1", "currencyRate.currency", "dtJava20", null, nameResolver, (short) 1);
                    }
                }
            } finally {
                nameResolver.delSet("calculationDetalis");
            }
        } else {
            registerError(errors, "Графа В. Отсутствуют записи в графе \"Подробности подсчета (В)\".", "calculationDetalis", "dtJava20", null, nameResolver);
        }
    }

    /**
     * Checks the presented documents of one ware. Every document except codes 10000 and 10001 goes
     * through code-specific rules on dates, numbers, classifiers and additional-info elements, and
     * duplicates are detected within this ware. The duplicate index is local to the call, so the
     * same document attached to two wares is not reported.
     */
    private void validateDocumentPart(Instance ware, List<ControlError> errors, Map<String, Object> stterms, Type type, ChainNameResolver nameResolver) {
        Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");
        Instance decl = (Instance) Util.get(ware, "declaration");
        // Duplicate index nested as document code, then number, then date formatted dd.MM.yyyy,
        // then the set of payment-type codes. Absent values are stored as empty strings.
        HashMap<String, HashMap<String, HashMap<String, HashSet<String>>>> uniqueDocs = new HashMap<String, HashMap<String, HashMap<String, HashSet<String>>>>();
        if (docs != null) {
            // The label is registered only when documents exist. Each message in the loop is
            // positioned by the document's sortIndex, which defaults to 0 and is logged when
            // missing.
            nameResolver.addSet("DTPresentedDocument", " Графа 44 - Представленный документ № ");
            try {
                for (Instance doc : docs) {
                    Short index = (Short) Util.get(doc, "sortIndex");
                    if (index == null) {
                        log.error("Index in DTPresentedDocument is null");
                        index = 0;
                    }
                    nameResolver.setIndexFor("DTPresentedDocument", index);

                    // Документы с кодами 10000 и 10001 не проверяются
                    if (!EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10000")
                            && !EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10001")) {
                        // Term check for code 10011 when the declaration has dateC and the
                        // document has a temporary import date. dateC plus one calendar year is
                        // compared with that date. A date on or after the anniversary may not
                        // carry code 1 (dtJava105), and a date before it may not carry code 2
                        // (dtJava106). Example: dateC is D. A date six months after D with code 2
                        // gives dtJava106, and a date two years after D with code 1 gives
                        // dtJava105. Other code values pass both tests.
                        if (!IsEmptyProcedures.isEmptyOrNull(decl, "dateC")
                                && EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10011")
                                && !IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportDate")) {
                            Date dateCOld = (Date) Util.get(decl, "dateC");
                            Date temporaryImportDate = (Date) Util.get(doc, "temporaryImportDate");
                            Calendar calDateC = Calendar.getInstance();
                            calDateC.setTime(dateCOld);
                            calDateC.add(Calendar.YEAR, 1);
                            Date dateCNew = calDateC.getTime();

                            if (!(dateCNew.before(temporaryImportDate) || dateCNew.equals(temporaryImportDate))
                                    || !EqualsProcedures.isEquals(doc, "temporaryImportCode", "1")) {

                                if (dateCNew.after(temporaryImportDate)
                                        && EqualsProcedures.isEquals(doc, "temporaryImportCode", "2")) {
                                    DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                                    registerError(errors, "Код срока временного ввоза (вывоза/переработки) должен быть равен 1 (менее года), так как дата выпуска ДТ "
                                            + df.format(dateCOld) + " заявляемый срок временного ввоза = " + df.format(temporaryImportDate),
                                            "temporaryImportCode", "dtJava106", null, nameResolver);
                                }
                            } else {
                                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                                registerError(errors, "Код срока временного ввоза (вывоза/переработки)"
                                        + "должен быть равен 2 (год и больше), так как дата выпуска ДТ = "
                                        + df.format(dateCOld) + " заявляемый срок временного ввоза = "
                                        + df.format(temporaryImportDate),
                                        "temporaryImportCode", "dtJava105", null, nameResolver);
                            }

                        }

                        // An empty document code or one missing from the registration classifier
                        // produces one combined message. The code-specific checks below still run.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code")
                                || !ClassifierProcedures.isValidCodeInRegistrationTSClassifier(stterms, doc, type, "PrDocumentModeCode.code")) {
                            registerError(errors, "Код вида представленного документа должен быть заполнен и соответствовать классификатору.", "PrDocumentModeCode.code", "dtJava21", null, nameResolver);
                        }

                        // When filled, the simplification code is checked against its classifier.
                        // Only when that passes, or the code is empty, does the next rule apply:
                        // for declaration kind ВДТ and main mode 40, document 09011 must carry
                        // simplification code B.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "specialSimplifiedCode.code")
                                && !ClassifierProcedures.isValidCodeInSpecialSimplifiedClassifier(stterms, doc, type, "specialSimplifiedCode.code")) {
                            registerError(errors, "Код вида упрощений должен соответствовать классификатору.", "specialSimplifiedCode.code", "dtJava22", null, nameResolver);
                        } else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09011")
                                && !EqualsProcedures.isEquals(doc, "specialSimplifiedCode.code", "B")
                                && EqualsProcedures.isEquals(decl, "DeclarationKind.code", "ВДТ")
                                && EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "40")) {
                            registerError(errors, "Для УЭО для документа под кодом 09011 в поле \"Код вида упрощений\" должен быть указан символ В.", "specialSimplifiedCode.code", "dtJava23", null, nameResolver, (short) 1);
                        }

                        // Certificate-of-origin codes 06011 and 06013 require an alpha-2 country.
                        // The numeric and alpha-2 codes are then validated like the dispatch
                        // country, and the pair check runs only when both passed on their own.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.alpha2") && EqualsProcedures.isExistsAtLeastOneValue(doc,
                                "PrDocumentModeCode.code", new String[]{"06011", "06013"})) {
                            registerError(errors, "Поле буквенный код страны (сертификат происхождения) должно быть заполнено.", "countryCode.alpha2", "dtJava131", null, nameResolver);
                        }

                        boolean codesValid = true;
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.code")) {
                            if (!ClassifierProcedures.isValidCodeInCountryTSClassifier(stterms,
                                    doc, doc.getType(), "countryCode.code", null)) {
                                codesValid = false;
                                registerError(errors, "Поле цифровой код страны (сертификат происхождения) должно соответствовать классификатору.",
                                        "countryCode.code", "dtJava24", null, nameResolver);
                            }
                        }
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.alpha2")) {
                            if (!ClassifierProcedures.isValidAlpha2InCountryTSClassifier(stterms,
                                    doc, doc.getType(), "countryCode.alpha2", null)) {
                                codesValid = false;
                                registerError(errors, "Поле буквенный код страны (сертификат происхождения) должно соответствовать классификатору.",
                                        "countryCode.alpha2", "dtJava25", null, nameResolver);
                            }
                        }

                        if (codesValid
                                && !IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.code")
                                && !IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.alpha2")
                                && !ClassifierProcedures.isValidCodeAndAlpha2InCountryTSClassifier(stterms, doc,
                                        doc.getType(), "countryCode.code", "countryCode.alpha2", null)) {
                            registerError(errors, "Поля буквенный и цифровой код страны (сертификат происхождения) должны соответствовать классификатору.",
                                    "countryCode.code", "dtJava26", null, nameResolver);
                        }

                        // Documents 07011, 07021 and 07022 must name a payment type. Any payment
                        // type that is present, for any document, must exist in the payment
                        // classifier.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "customsPaymentModeCodeType.code") && EqualsProcedures.isExistsAtLeastOneValue(doc,
                                "PrDocumentModeCode.code", new String[]{"07011", "07021", "07022"})) {
                            registerError(errors, "Для данного документа (" + Util.get(doc, "PrDocumentModeCode.code") + ")"
                                    + " код вида таможенного платежа должен быть заполнен.", "customsPaymentModeCodeType.code",
                                    "dtJava27", null, nameResolver);
                        }
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "customsPaymentModeCodeType.code")) {
                            if (!ClassifierProcedures.isValidCodeInPaymentTSClassifier(stterms, doc, type, "customsPaymentModeCodeType.code", null)) {
                                registerError(errors, "Код вида таможенного платежа должен соответствовать классификатору.", "customsPaymentModeCodeType.code",
                                        "dtJava130", null, nameResolver);
                            }
                        }
                        // The local declarationDate shadows the field and is read from the ware's
                        // declaration. The date for presenting a lacking document may equal the
                        // declaration date but not precede it.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "presentingLackingDate")
                                && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
                            Date presentingLackingDate = (Date) Util.get(doc, "presentingLackingDate");
                            Date declarationDate = (Date) Util.get(decl, "declarationDate");
                            if (presentingLackingDate.before(declarationDate)) {
                                registerError(errors, "Для данного документа дата представления недостающего документа ("
                                        + Format.c(presentingLackingDate, "dd.MM.yyyy")
                                        + ") должна быть больше либо равна даты заполнения декларации ("
                                        + Format.c(declarationDate, "dd.MM.yyyy") + ")."
                                        , "presentingLackingDate", "dtJava28", null, nameResolver);
                            }
                        }

                        // The office code is checked against its classifier when filled. If it
                        // passes, or is empty, document 05013 still requires office 02000, so an
                        // empty office on 05013 is reported by the second branch. Documents 05012
                        // and 05014 only need the office filled.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "customsOffice.code")
                                && !ClassifierProcedures.isValidCodeInBelarusCustomsClassifier(stterms, doc, type, "customsOffice.code")) {
                            registerError(errors, "Код таможенного органа должен соответствовать классификатору.", "customsOffice.code", "dtJava30", null, nameResolver);
                        } else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "05013")
                                && !EqualsProcedures.isEquals(doc, "customsOffice.code", "02000")) {
                            registerError(errors, "Для данного документа код таможенного органа должен быть заполнен и равен 02000.", "customsOffice.code", "dtJava29", null, nameResolver);
                        }
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "customsOffice.code")
                                && EqualsProcedures.isExistsAtLeastOneValue(doc,
                                        "PrDocumentModeCode.code", new String[]{"05012", "05014"})) {
                            registerError(errors, "Для данного документа код таможенного органа должен быть заполнен.", "customsOffice.code", "dtJava31", null, nameResolver);
                        }

                        // A document date is required except for codes 01092, 03031, 02024 and
                        // 02025 and any code starting with 08 or 10.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")
                                && !EqualsProcedures.isExistsAtLeastOneValue(doc,
                                        "PrDocumentModeCode.code", new String[]{"01092", "03031", "02024", "02025"})
                                && !EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "08")
                                && !EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "10")) {
                            registerError(errors, "Для данного документа дата документа должна быть заполнена.", "prDocumentDate", "dtJava32", null, nameResolver);
                        }
                        // The issue date may equal the declaration date. It is reported only when
                        // it is strictly after the declaration date.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")
                                && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
                            Date prDocumentDate = (Date) Util.get(doc, "prDocumentDate");
                            Date declarationDate = (Date) Util.get(decl, "declarationDate");
                            if (declarationDate.before(prDocumentDate)) {
                                registerError(errors, "Для данного документа дата выдачи (" + Format.c(prDocumentDate, "dd.MM.yyyy") + ")"
                                        + " должна быть меньше даты заполнения декларации ("
                                        + Format.c(declarationDate, "dd.MM.yyyy") + ").",
                                        "prDocumentDate", "dtJava33", null, nameResolver);
                            }
                        }

                        // A document number is required except for codes starting with 10 and code
                        // 03031. That code has its own rule further down.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")
                                && !EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "10")
                                && !EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03031")) {
                            registerError(errors, "Для данного документа номер документа должен быть заполнен.",
                                    "prDocumentNumber", "dtJava34", null, nameResolver);
                        }

                        // For codes 10011 and 10012 the term code must be present. Its value range
                        // is checked separately further down.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportCode")
                                && EqualsProcedures.isExistsAtLeastOneValue(doc,
                                        "PrDocumentModeCode.code", new String[]{"10011", "10012"})) {
                            registerError(errors, "В случае процедуры временного ввоза/вывоза код срока временного ввоза/вывоза должен быть заполнен и принимать значение равное 1 или 2.",
                                    "temporaryImportCode", "dtJava35", null, nameResolver);
                        }

                        // The temporary term date is required for codes 10011 to 10013 and 08011
                        // to 08013.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportDate")
                                && EqualsProcedures.isExistsAtLeastOneValue(doc,
                                        "PrDocumentModeCode.code", new String[]{"10011", "10012", "10013", "08011", "08012", "08013"})) {
                            registerError(errors, "В случае процедуры временного ввоза/вывоза, переработки, таможенного склада поле \"Срок\""
                                    + " должно быть заполнено.",
                                    "temporaryImportDate", "dtJava36", null, nameResolver);
                        }

                        // Reports with the extra short 1 when getYearsCountBetweenTwoDates, given
                        // the declaration and document dates, returns more than 5. A result of
                        // exactly 5 passes.
                        if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")
                                && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")
                                && DatesProcedures.getYearsCountBetweenTwoDates(decl, "declarationDate", doc, "prDocumentDate") > 5) {
                            registerError(errors, "Разность между датой выдачи документа и датой заполнения декларации более 5 лет.",
                                    "prDocumentDate", "dtJava37", null, nameResolver, (short) 1);
                        }

                        // For a dated 03012 document, every dated 03011 document of the same ware
                        // is compared with it, so one message is added for each 03011 dated later.
                        // The scan also passes over the current document, but that one cannot
                        // match 03011.
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03012")
                                && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                            for (Instance ins : docs) {
                                if (EqualsProcedures.isEquals(ins, "PrDocumentModeCode.code", "03011")
                                        && !IsEmptyProcedures.isEmptyOrNull(ins, "prDocumentDate")) {
                                    Date date03011 = (Date) Util.get(ins, "prDocumentDate");
                                    Date date03012 = (Date) Util.get(doc, "prDocumentDate");
                                    if (date03012.before(date03011)) {
                                        registerError(errors, "Дата документа с кодом 03012 ("
                                                + Format.c(date03012, "dd.MM.yyyy") + ") должна быть больше"
                                                + " даты документа с кодом 03011 ("
                                                + Format.c(date03011, "dd.MM.yyyy") + ").",
                                                "prDocumentDate", "dtJava38", null, nameResolver);
                                    }
                                }
                            }
                        }

                        // Codes starting with 07 need a document name. For 07011 and 07012 the
                        // error uses dtJava39 with the extra short 1. Any other 07 code uses
                        // dtJava40 with the default overload.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code")) {
                            String docCode = (String) Util.get(doc, "PrDocumentModeCode.code");
                            if (docCode.startsWith("07") && IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentName")) {
                                if ("07011".equals(docCode) || "07012".equals(docCode)) {
                                    registerError(errors, "Поле \"Наименование документа\" должно быть заполнено, "
                                            + "так как код вида документа (" + docCode + ") начинается на 07.",
                                            "prDocumentName", "dtJava39", null, nameResolver, (short) 1);
                                } else {
                                    registerError(errors, "Поле \"Наименование документа\" должно быть заполнено, "
                                            + "так как код вида документа (" + docCode + ") начинается на 07.",
                                            "prDocumentName", "dtJava40", null, nameResolver);
                                }
                            }
                        }

                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10014")) {
                            if (IsEmptyProcedures.isEmptyOrNull(doc, "processingGoodsCost")) {
                                registerError(errors, "Для кода вида докумета 10014 должно быть заполнено поле \"Стоимость операций по переработке\".", "processingGoodsCost", "dtJava41", null, nameResolver);
                            }
                        }

                        // When both country codes are filled and the pair does not match, a
                        // replacement value is proposed. First comes the alpha-2 derived from the
                        // numeric code, attached to the alpha-2 attribute. If that yields nothing,
                        // the numeric code derived from the alpha-2 is used, attached to the
                        // numeric attribute, and it may still be null. With only the alpha-2
                        // filled, it must resolve to some numeric code. Nothing is checked when
                        // the alpha-2 is empty.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "prefCountryCode.alpha2")) {
                            String errMessage;
                            String dtJava;
                            Object fix = null;
                            String field = null;
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prefCountryCode.code")) {
                                if (!ClassifierProcedures.isValidCodeAndAlpha2InCountryTSClassifier(stterms, doc, type, "prefCountryCode.code", "prefCountryCode.alpha2", null)) {
                                    errMessage = "Поле \"Код страны классификации документов, подтверждающих наличие льгот или особенности по уплате таможенных платежей\" не соответствует классификатору.";
                                    dtJava = "dtJava42";
                                    // Предлагаемое исправление: буквенный код по цифровому, иначе цифровой по буквенному
                                    fix = ClassifierProcedures.getValidAlpha2InCountryTSClassifier(stterms, doc, type, "prefCountryCode.code", null);
                                    field = "prefCountryCode.alpha2";
                                    if (fix == null) {
                                        fix = ClassifierProcedures.getValidCodeInCountryTSClassifier(stterms, doc, type, "prefCountryCode.alpha2", null);
                                        field = "prefCountryCode.code";
                                    }
                                    registerError(errors, errMessage, field, dtJava, null, nameResolver, (short) 2, fix);
                                }
                            } else {
                                if (ClassifierProcedures.getValidCodeInCountryTSClassifier(stterms, doc, type, "prefCountryCode.alpha2", null) == null) {
                                    errMessage = "Поле \"Код страны классификации документов, подтверждающих наличие льгот или особенности по уплате таможенных платежей\" не соответствует классификатору.";
                                    dtJava = "dtJava43";
                                    registerError(errors, errMessage, "prefCountryCode.alpha2", dtJava, null, nameResolver, (short) 2);
                                }
                            }
                        }

                        // The expiry and term checks are skipped for correction kinds ПВ and ПД.
                        // Otherwise neither date may precede the declaration date, and equal dates
                        // pass. The expiry error carries the extra short 1 and the term error the
                        // extra short 2.
                        String correctionKind = (String) Util.get(decl, "CorrectionKind");
                        Date docDateOff = (Date) Util.get(doc, "prDocumentDateOff");
                        Date tempImportDate = (Date) Util.get(doc, "temporaryImportDate");

                        if (!(correctionKind != null && ("ПВ".equals(correctionKind) || "ПД".equals(correctionKind)))) {
                            Date declDate = (Date) Util.get(decl, "declarationDate");
                            if (declDate != null && docDateOff != null && docDateOff.before(declDate)) {
                                registerError(errors, "Дата декларации должна быть меньше, чем дата окончания действия документа.", "prDocumentDateOff", "dtJava44", null, nameResolver, (short) 1);
                            }

                            if (declDate != null && tempImportDate != null && tempImportDate.before(declDate)) {
                                registerError(errors, "Дата декларации должна быть меньше, чем срок временного ввоза/вывоза, переработки, хранения.", "temporaryImportDate", "dtJava45", null, nameResolver, (short) 2);
                            }
                        }

                        // The start and end dates are compared whatever the correction kind. The
                        // error fires only when the end is strictly before the start.
                        Date docDateOn = (Date) Util.get(doc, "prDocumentDateOn");
                        if (docDateOn != null && docDateOff != null && docDateOff.before(docDateOn)) {
                            registerError(errors, "Дата начала действия документа должна быть меньше, чем дата окончания действия документа.", "prDocumentDateOn", "dtJava46", null, nameResolver, (short) 2);
                        }

                        // Absent values become empty strings, so that they can serve as map keys
                        // and so that the duplicate message leaves out the empty parts.
                        String code = Util.get(doc, "PrDocumentModeCode.code") == null ? "" : (String) Util.get(doc, "PrDocumentModeCode.code");
                        String number = Util.get(doc, "prDocumentNumber") == null ? "" : (String) Util.get(doc, "prDocumentNumber");
                        String date = Util.get(doc, "prDocumentDate") == null
                                ? ""
                                : Format.c((Date) Util.get(doc, "prDocumentDate"), "dd.MM.yyyy");
                        String cp = Util.get(doc, "customsPaymentModeCodeType.code") == null
                                ? "" : (String) Util.get(doc, "customsPaymentModeCodeType.code");

                        // Поиск повторяющихся документов по коду, номеру, дате и коду вида платежа
                        if (!"".equals(code)) {
                            if (uniqueDocs.containsKey(code)) {
                                if (uniqueDocs.get(code).containsKey(number)) {
                                    if (uniqueDocs.get(code).get(number).containsKey(date)) {
                                        if (uniqueDocs.get(code).get(number).get(date).contains(cp)) {
                                            registerError(errors, "Позиция содержит повторяющийся документ с кодом "
                                                    + code + ("".equals(number) ? "" : ", номером " + number)
                                                    + ("".equals(date) ? "" : ", датой " + date)
                                                    + ("".equals(cp) ? "" : " и кодом вида платежа (льготы) " + cp) + ".",
                                                    "PrDocumentModeCode.code", "dtJava47", null, nameResolver, (short) 1);
                                        } else {
                                            uniqueDocs.get(code).get(number).get(date).add(cp);
                                        }
                                    } else {
                                        HashSet<String> hscp = new HashSet<String>();
                                        hscp.add(cp);
                                        uniqueDocs.get(code).get(number).put(date, hscp);
                                    }
                                } else {
                                    HashSet<String> hscp = new HashSet<String>();
                                    hscp.add(cp);
                                    HashMap<String, HashSet<String>> mapDcp = new HashMap<String, HashSet<String>>();
                                    mapDcp.put(date, hscp);
                                    uniqueDocs.get(code).put(number, mapDcp);
                                }
                            } else {
                                HashSet<String> hscp = new HashSet<String>();
                                hscp.add(cp);
                                HashMap<String, HashSet<String>> mapDcp = new HashMap<String, HashSet<String>>();
                                mapDcp.put(date, hscp);
                                HashMap<String, HashMap<String, HashSet<String>>> mapNdcp = new HashMap<String, HashMap<String, HashSet<String>>>();
                                mapNdcp.put(number, mapDcp);
                                uniqueDocs.put(code, mapNdcp);
                            }
                        }

                        // For 03031 an empty number is reported. The exact uppercase text
                        // РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ is accepted as it is. Any other number
                        // must match yyFromDeclDate, month, day, slash, number6, slash, number5.
                        if ("03031".equals(code)) {
                            if ("".equals(number)) {
                                registerError(errors, "Для кода вида документа 03031 поле \"Номер документа\" "
                                        + "должно быть заполнено или содержать значение \"Регистрация сделки не требуется\".",
                                        "prDocumentNumber", "dtJava48", null, nameResolver, (short) 2);
                            } else if (!"РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ".equals(number)) {
                                StructureError error = StructureProcedures.checkStructure(stterms,
                                        doc, "prDocumentNumber", "yyFromDeclDate", "mmSimple", "ddSimple", "/", "number6", "/", "number5");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava49", null, nameResolver, (short) 2);
                                }
                            }
                        }

                        // A 09013 number, when present, must match pto8OnDocDate, slash, day,
                        // month, year, slash and seven digits.
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09013")) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(stterms,
                                        doc, "prDocumentNumber",
                                        "pto8OnDocDate", "/", "dd", "mm", "yy", "/", "digits7");
                                if (error != null) {
                                    registerError(errors, error.getError(), "prDocumentNumber", "dtJava50", null, nameResolver, (short) 2);
                                }
                            }
                        }

                        // For 01191, numbers that start with BY after trimming are checked against
                        // two alternative structures that differ after the date part. The number
                        // is reported only when both fail. If both fail at index 14 the message
                        // joins both expected forms. Otherwise the error with the higher index,
                        // the one that matched further, is used, and a tie goes to the first
                        // pattern.
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "01191")) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber") && number.trim().startsWith("BY")) {
                                StructureError error1 = StructureProcedures.checkStructure(stterms,
                                        doc, "prDocumentNumber",
                                        "BY", "/", "112", " ", "digit", "digit", ".", "digit", "digit", ".", " ", "digit", "digit", "digit", " ", "digit", "digit", "digit", "digit", "digit");
                                StructureError error2 = StructureProcedures.checkStructure(stterms,
                                        doc, "prDocumentNumber",
                                        "BY", "/", "112", " ", "digit", "digit", ".", "digit", "digit", ".", " ", "anyT", "anyP", "digit", "digit", "digit", " ", "digit", "digit", "digit", " ", "digit", "digit", "digit", "digit", "digit");
                                if (error1 != null && error2 != null) {
                                    if (error1.getIndex() == error2.getIndex() && error1.getIndex() == 14) {
                                        registerError(errors, StructureProcedures.getBeginning(error1.getIndex()) + error1.getExpected() + " или " + error2.getExpected() + ".",
                                                "prDocumentNumber", "dtJava51", null, nameResolver, (short) 1);
                                    } else {
                                        registerError(errors, error1.getIndex() >= error2.getIndex() ? error1.getError() : error2.getError(),
                                                "prDocumentNumber", "dtJava52", null, nameResolver, (short) 1);
                                    }
                                }
                            }
                        }

                        // The primary structure is tried first. If it fails and the number starts
                        // with 05536 or 05540, two alternatives with Р and Л are also tried, and
                        // message stays null, so nothing is reported, when either of them matches.
                        // Otherwise the primary error wins if it got further than the first
                        // alternative. Equal index 6 between primary and first alternative, or
                        // equal index 7 between the two alternatives, gives a joined expectation.
                        // Failing that, the further alternative is used.
                        if ("09019".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(stterms,
                                        doc, "prDocumentNumber",
                                        "pto5", "/", "dd", "mm", "y", "9", "number6");
                                if (error != null) {
                                    String message = null;
                                    if (number.startsWith("05536") || number.startsWith("05540")) {
                                        StructureError error1 = StructureProcedures.checkStructure(stterms,
                                                doc, "prDocumentNumber",
                                                "pto5", "/", "y", "Р", "digits6");
                                        StructureError error2 = StructureProcedures.checkStructure(stterms,
                                                doc, "prDocumentNumber",
                                                "pto5", "/", "y", "Л", "digits6");
                                        if (error1 != null && error2 != null) {
                                            if (error.getIndex() > error1.getIndex()) {
                                                message = error.getError();
                                            } else if (error1.getIndex() == error.getIndex() && error.getIndex() == 6) {
                                                message = StructureProcedures.getBeginning(error.getIndex()) + error.getExpected() + " или " + error1.getExpected() + ".";
                                            } else if (error1.getIndex() == error2.getIndex() && error1.getIndex() == 7) {
                                                message = StructureProcedures.getBeginning(error1.getIndex()) + error1.getExpected() + " или " + error2.getExpected() + ".";
                                            } else {
                                                message = error1.getIndex() >= error2.getIndex() ? error1.getError() : error2.getError();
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
                        // Codes 09025 and 09026 share the structure pto5, slash, year digit, fixed
                        // digit, number6, differing only in that fixed digit, 8 or 9.
                        if ("09025".equals(code) && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                            StructureError error = StructureProcedures.checkStructure(stterms,
                                    doc, "prDocumentNumber",
                                    "pto5", "/", "y", "8", "number6");
                            if (error != null) {
                                registerError(errors, error.getError(), "prDocumentNumber", "dtJava54", null, nameResolver, (short) 2);
                            }
                        }
                        if ("09026".equals(code) && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                            StructureError error = StructureProcedures.checkStructure(stterms,
                                    doc, "prDocumentNumber",
                                    "pto5", "/", "y", "9", "number6");
                            if (error != null) {
                                registerError(errors, error.getError(), "prDocumentNumber", "dtJava55", null, nameResolver, (short) 2);
                            }
                        }
                        // Codes 01012 to 01016 share a prefix of number3, countryTS and two-digit
                        // year, followed by a six-digit number. The middle tokens are fixed per
                        // code: 2 1 8, printCode, 0 4 0, 1 4 0, 3 3 3.
                        if ("01012".equals(code) && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                            StructureError error = StructureProcedures.checkStructure(stterms,
                                    doc, "prDocumentNumber",
                                    "number3", "countryTS", "yy", "2", "1", "8", "number6");
                            if (error != null) {
                                registerError(errors, error.getError(), "prDocumentNumber", "dtJava56", null, nameResolver, (short) 2);
                            }
                        }
                        if ("01013".equals(code) && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                            StructureError error = StructureProcedures.checkStructure(stterms,
                                    doc, "prDocumentNumber",
                                    "number3", "countryTS", "yy", "printCode", "number6");
                            if (error != null) {
                                registerError(errors, error.getError(), "prDocumentNumber", "dtJava57", null, nameResolver, (short) 2);
                            }
                        }
                        if ("01014".equals(code) && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                            StructureError error = StructureProcedures.checkStructure(stterms,
                                    doc, "prDocumentNumber",
                                    "number3", "countryTS", "yy", "0", "4", "0", "number6");
                            if (error != null) {
                                registerError(errors, error.getError(), "prDocumentNumber", "dtJava58", null, nameResolver, (short) 2);
                            }
                        }
                        if ("01015".equals(code) && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                            StructureError error = StructureProcedures.checkStructure(stterms,
                                    doc, "prDocumentNumber",
                                    "number3", "countryTS", "yy", "1", "4", "0", "number6");
                            if (error != null) {
                                registerError(errors, error.getError(), "prDocumentNumber", "dtJava59", null, nameResolver, (short) 2);
                            }
                        }
                        if ("01016".equals(code) && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                            StructureError error = StructureProcedures.checkStructure(stterms,
                                    doc, "prDocumentNumber",
                                    "number3", "countryTS", "yy", "3", "3", "3", "number6");
                            if (error != null) {
                                registerError(errors, error.getError(), "prDocumentNumber", "dtJava60", null, nameResolver, (short) 2);
                            }
                        }
                        // A 05013 number, when present, embeds the fixed office 02000 between
                        // slashes, after the country and before the year and a four-digit number.
                        if ("05013".equals(code) && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                            StructureError error = StructureProcedures.checkStructure(stterms,
                                    doc, "prDocumentNumber",
                                    "countryTS", "/", "02000", "/", "yy", "/", "number4");
                            if (error != null) {
                                registerError(errors, error.getError(), "prDocumentNumber", "dtJava61", null, nameResolver, (short) 2);
                            }
                        }
                        // The value is cast to Integer and unboxed, so 1 and 2 are compared by
                        // value. Any other filled value is reported.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportCode")) {
                            Integer tic = (Integer) Util.get(doc, "temporaryImportCode");
                            if (tic != 1 && tic != 2) {
                                registerError(errors, "Если поле \"Код срока временного ввоза\" заполнено, то оно должно содержать 1 либо 2.",
                                        "temporaryImportCode", "dtJava62", null, nameResolver, (short) 2);
                            }
                        }
                        // Code 03031 must leave the date empty. A filled date is flagged on the
                        // code attribute with the extra short 1.
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03031")
                                && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                            registerError(errors, "Для кода документа 03031 поле \"Дата\" должно быть не заполнено.",
                                    "PrDocumentModeCode.code", "dtJava63", null, nameResolver, (short) 1);
                        }
                        // Documents 07011 and 07012 need an additional-info code. It is flagged
                        // with the extra short 1, and the elements below are checked only once it
                        // is filled.
                        if ((EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011")
                                || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012"))
                                && IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {
                            registerError(errors, "Для документа с кодом " + Util.get(doc, "PrDocumentModeCode.code")
                                    + " не заполнено поле \"Код дополнительной информации о документах\""
                                    , "PreferenciiDocID.code", "dtJava64", null, nameResolver, (short) 1);
                        }

                        // The branches are exclusive. An additional-info code missing from the
                        // classifier is the only message. Next, document 10021 must use 001. Only
                        // then are the per-code elements checked, which also covers 10021 with
                        // 001.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {
                            if (!ClassifierProcedures.isValidCodeInDocAdditionalInfoClassifier(stterms, doc, type, "PrDocumentModeCode.code", "PreferenciiDocID.code")) {
                                registerError(errors, "Код дополнительной информации о документах должен соответствовать классификатору."
                                        , "PreferenciiDocID.code", "dtJava65", null, nameResolver, (short) 2);
                            } else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021")
                                    && !IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")
                                    && !EqualsProcedures.isEquals(doc, "PreferenciiDocID.code", "001")) {
                                registerError(errors, "Для документа с кодом 10021 в разделе \"Дополнительная информация о документах, необходимых "
                                        + "для декларирования товаров\" поле \"Элементы 1-3\" должно содержать значение \"001\"."
                                        , "PreferenciiDocID.code", "dtJava66", null, nameResolver, (short) 2);
                            } else if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {
                                // 07011 needs a prefDocId1 of at least two characters, while 07012
                                // and 10021 need exactly 00. All three need prefDocId equal to 0,
                                // so a single document can receive both element messages.
                                if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011")
                                        && (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId1") || ((String) Util.get(doc, "prefDocId1")).length() < 2)) {
                                    registerError(errors, "Для кода вида документа 07011 в разделе \"Дополнительная информация о документах, необходимых "
                                            + "для декларирования товаров\" поле \"Элементы 4,5\" "
                                            + "должно быть заполнено и содержать значение \"00\" или номер пункта перечня товаров, "
                                            + "временно ввозимых с полным условным освобождением от уплаты таможенных пошлин, налогов."
                                            , "prefDocId1", "dtJava67", null, nameResolver, (short) 2);
                                }
                                if ((EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012")
                                        || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021"))
                                        && (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId1") || !EqualsProcedures.isEquals(doc, "prefDocId1", "00"))) {
                                    registerError(errors, "Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\""
                                            + " поле \"Элементы 4,5\" должно быть заполнено и содержать значение \"00\"."
                                            , "prefDocId1", "dtJava68", null, nameResolver, (short) 2);
                                }
                                if ((EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011")
                                        || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012")
                                        || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021"))
                                        && (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId") || !EqualsProcedures.isEquals(doc, "prefDocId", "0"))) {
                                    registerError(errors, "Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\""
                                            + " поле \"Элемент 6\" должно быть заполнено и содержать значение \"0\"."
                                            , "prefDocId", "dtJava69", null, nameResolver, (short) 2);
                                }
                            }
                        }
                    }
                }
            } finally {
                nameResolver.delSet("DTPresentedDocument");
            }
        }
    }

    /**
     * Checks each payment of one ware and adds its sum to mapG47 under its mode code. A missing
     * sortIndex defaults to 1 here, not 0. The sum is also cross-checked in the rates classifier
     * using the ware's standard and category.
     */
    private void validatePaymentsPart(Instance ware,
            List<ControlError> errors, Map<String, Object> stterms, Type type, ChainNameResolver nameResolver) {
        Collection<Instance> payments = (Collection<Instance>) Util.get(ware, "payments");
        if (payments != null) {
            nameResolver.addSet("payments", " Графа 47 - Платеж №");
            try {
                for (Instance pay : payments) {
                    Short index = (Short) Util.get(pay, "sortIndex");
                    if (index == null) {
                        log.error("Index in payments is null");
                        index = 1;
                    }
                    nameResolver.setIndexFor("payments", index);
                    // Payments with feature code УН, УР, РП or ОП are still validated below but
                    // are left out of the totals that validateGBG47 compares with the header
                    // details.
                    if (!Util.isExistsAtLeastOneValue(pay,
                            "featureCode.code", new String[]{"УН", "УР", "РП", "ОП"})) {
                        Double paymentSumm = (Double) Util.get(pay, "paymentSum");
                        String paymentCode = (String) Util.get(pay, "mode.code");
                        if (paymentSumm != null && paymentCode != null) {
                            if (mapG47.containsKey(paymentCode)) {
                                mapG47.put(paymentCode, mapG47.get(paymentCode).add(new BigDecimal(paymentSumm.doubleValue())));
                            } else {
                                mapG47.put(paymentCode, new BigDecimal(paymentSumm.doubleValue()));
                            }
                        }
                    }

                    // Only a mode code that the classifier accepts at applyRateDate is tested for
                    // the 91 prefix, and the cast happens after that check. An empty or unknown
                    // code gets only the first message. A known code with another prefix gets the
                    // warning with the extra short 1.
                    if (!ClassifierProcedures.isValidCodeInPaymentTSClassifier(stterms, pay, type, "mode.code", applyRateDate)) {
                        registerError(errors, "Код таможенного платежа исчисления должен быть заполнен и соответствовать классификатору.", "mode.code", "dtJava96", null, nameResolver);
                    } else if (!((String) Util.get(pay, "mode.code")).startsWith("91")) {
                        registerError(errors, "Код платежа для РС должен начинаться с 91.",
                                "mode.code", "dtJava96", null, nameResolver, (short) 1);
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(pay, "paymentSum")) {
                        registerError(errors, "Сумма должна быть заполнена.", "paymentSum", "dtJava96", null, nameResolver);
                    }
                    if (!ClassifierProcedures.isValidCodeInFeatureTSClassifier(stterms, pay, type, "featureCode.code", applyRateDate)) {
                        registerError(errors, "Код особенности уплаты должен быть заполнен и соответствовать классификатору.", "featureCode.code", "dtJava97", null, nameResolver);
                    }

                    // The sum is looked up in the rates classifier together with the ware's
                    // standard and category, except for mode codes 9121 and 9131, and only when
                    // standard, category and sum are all filled. A combination that is not found
                    // is reported on the rate attribute.
                    if (!IsEmptyProcedures.isEmptyOrNull(ware, "UTRate.standard")
                            && !IsEmptyProcedures.isEmptyOrNull(ware, "transpCategory.code")
                            && !IsEmptyProcedures.isEmptyOrNull(pay, "paymentSum")
                            && !EqualsProcedures.isExistsAtLeastOneValue(pay, "mode.code", new String[]{"9121", "9131"})) {
                        String standard = (String) Util.get(ware, "UTRate.standard");
                        String category = (String) Util.get(ware, "transpCategory.code");
                        Double paymentSum = (Double) Util.get(pay, "paymentSum");
                        if (!ClassifierProcedures.isValidRateInUSRatesClassifier(stterms, pay, type,
                                standard, category, null, paymentSum)) {
                            registerError(errors, "В справочнике \"Утилизационный сбор. Ставки\" нет записи с номером позиции " + standard + ", категорией " + category + " и ставкой " + Format.c(paymentSum) + ".", "rate", "dtJava97", null, nameResolver);
                        }
                    }
                }
            } finally {
                nameResolver.delSet("payments");
            }
        }
    }

    /**
     * For each ware, sets the resolver index and checks category, commodity code, description,
     * seats, engine volume and mass with their units, the document set, VIN, make, model, rate
     * position and issue date. It then compares volume and mass with the rate record's bounds, and
     * finally runs the document and payment checks. A null collection is skipped.
     */
    private void validateWarePart(Collection<Instance> wares,
            List<ControlError> errors, Map<String, Object> stterms, Type type, ChainNameResolver nameResolver) {
        if (wares != null) {
            for (Instance ware : wares) {
                // wareIndex is turned into text by Format.c and parsed back, so it has to format
                // as a plain integer for Integer.valueOf to accept it.
                Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                nameResolver.setIndexFor("wares", wareIndex);

                if (IsEmptyProcedures.isEmptyOrNull(ware, "transpCategory.code")) {
                    registerError(errors, "Категория транспортного средства должна быть заполнена.", "transpCategory.code", "dtJava101", null, nameResolver, (short) 2);
                } else {
                    if (!ClassifierProcedures.isValidCodeInUTCategoriesClassifier(stterms, ware, type, "transpCategory.code")) {
                        registerError(errors, "Категория транспортного средства должна соответствовать классификатору.", "transpCategory.code", "dtJava101", null, nameResolver, (short) 2);
                    }
                }

                // Code 0000 skips the classifier lookup but still reaches the length check. 0000
                // has 4 characters, so unless WareTransferFeature is 001 it is reported as shorter
                // than 10. A classifier-valid 8-digit code is reported the same way.
                if (!EqualsProcedures.isEquals(ware, "nomenclature.code", "0000")
                        && !ClassifierProcedures.isValidCodeInNomenclatureClassifier(stterms, ware, type, "nomenclature.code", applyRateDate)) {
                    registerError(errors, "Код товара (графа 33) должен быть заполнен и соответствовать классификатору.", "nomenclature.code", "dtJava101", null, nameResolver, (short) 2);
                } else if (!EqualsProcedures.isEquals(ware, "WareTransferFeature.code", "001")
                        && ((String) Util.get(ware, "nomenclature.code")).length() < 10) {
                    registerError(errors, "Код товара (графа 33) должен быть не менее 10 цифр.", "nomenclature.code", "dtJava102", null, nameResolver, (short) 2);
                }

                if (IsEmptyProcedures.isEmptyOrNull(ware, "description")) {
                    registerError(errors, "Наименование товара должно быть заполнено.", "description", "dtJava101", null, nameResolver, (short) 2);
                }

                // pakageQuantity holds the number of seats besides the driver's, as the message
                // states. It is only tested for presence.
                if (IsEmptyProcedures.isEmptyOrNull(ware, "pakageQuantity")) {
                    registerError(errors, "Поле \"Количество мест для сидения, помимо места водителя\" (графа 31.2) должно быть заполнено."
                            , "pakageQuantity", "dtJava109", null, nameResolver);
                }

                // Engine volume, mass and their units are checked for presence here. The range
                // check below runs only when all of them are filled.
                if (IsEmptyProcedures.isEmptyOrNull(ware, "quantity")) {
                    registerError(errors, "Графа 31 - Объем двигателя должен быть заполнен.", "quantity", "dtJava109", null, nameResolver);
                }
                if (IsEmptyProcedures.isEmptyOrNull(ware, "unit.code")) {
                    registerError(errors, "Графа 31 - Единица измерения объема двигателя должна быть заполнена.", "unit.code", "dtJava109", null, nameResolver);
                }
                if (IsEmptyProcedures.isEmptyOrNull(ware, "exciseQuantity")) {
                    registerError(errors, "Графа 31 - Полная масса должна быть заполнена.", "exciseQuantity", "dtJava109", null, nameResolver);
                }
                if (IsEmptyProcedures.isEmptyOrNull(ware, "unitExcise.code")) {
                    registerError(errors, "Графа 31 - Единица измерения полной массы должна быть заполнена.", "unitExcise.code", "dtJava109", null, nameResolver);
                }

                // An empty document set is flagged on the jump attribute with the extra short 1.
                // validateDocumentPart still runs afterwards and finds nothing to check.
                if (IsEmptyProcedures.isEmptySet(ware, "DTPresentedDocument")) {
                    registerError(errors, "Графа 44 - В представленные документы не внесен ни один документ.", "DTPresentedDocument.jump",
                            "dtJava128", null, nameResolver, (short) 1);
                }

                // A VIN must have 17 characters drawn from digits and capital letters other than
                // I, O and Q. getNotValidSymbols receives the complement class, so lowercase
                // letters are also listed. Length and characters are checked independently, so one
                // VIN can get both messages.
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoVin")) {
                    registerError(errors, "Идентификационный номер (VIN) должен быть заполнен.", "utAutoVin", "dtJava96", null, nameResolver);
                } else {
                    String vin = (String) Util.get(ware, "utAutoVin");
                    if (vin.length() != 17) {
                        registerError(errors, "Идентификационный номер (VIN) должен содержать 17 символов.", "utAutoVin", "dtJava96", null, nameResolver, (short) 1);
                    }
                    String notValidSymbols = ControlProcedures.getNotValidSymbols(vin, "[^A-HJ-NPR-Z0-9]");
                    if (!"".equals(notValidSymbols)) {
                        registerError(errors, "Идентификационный номер (VIN) содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".", "utAutoVin", "dtJava96", null, nameResolver);
                    }
                }
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoMark")) {
                    registerError(errors, "Марка транспортного средства должна быть заполнена.", "utAutoMark", "dtJavaXX", null, nameResolver, (short) 1);
                }
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoModel")) {
                    registerError(errors, "Модель транспортного средства должна быть заполнена.", "utAutoModel", "dtJavaXX", null, nameResolver, (short) 1);
                }
                // The rate position must exist in the rates classifier. Its combination with the
                // category is looked up separately for the bounds below.
                if (IsEmptyProcedures.isEmptyOrNull(ware, "UTRate.standard")) {
                    registerError(errors, "Номер позиции из перечня видов и категорий транспортных средств должен быть заполнен.", "UTRate.standard", "dtJava96", null, nameResolver);
                } else if (!ClassifierProcedures.isValidStandardInUSRatesClassifier(stterms, ware, type, "UTRate.standard")) {
                    registerError(errors, "Номер позиции из перечня видов и категорий транспортных средств должен соответствовать классификатору.", "UTRate.standard", "dtJava96", null, nameResolver);
                }

                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoDateIssue")) {
                    registerError(errors, "Дата выпуска должна быть заполнена.", "utAutoDateIssue", "dtJava96", null, nameResolver);
                }

                // The range checks need every input filled. The rate record is fetched by standard
                // and category, and a null record skips both checks without a message.
                if (!IsEmptyProcedures.isEmptyOrNull(ware, "transpCategory.code")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "UTRate.standard")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "quantity")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "unit.code")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "exciseQuantity")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "unitExcise.code")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "utAutoDateIssue")) {
                    String standard = (String) Util.get(ware, "UTRate.standard");
                    String category = (String) Util.get(ware, "transpCategory.code");
                    Instance rate = ClassifierProcedures.getValidRateInUSRatesClassifier(stterms,
                            type, standard, category);
                    if (rate != null) {
                        // Объем двигателя должен лежать в диапазоне ставки: больше volumeMore и не больше volumeLess
                        Double volume = (Double) Util.get(ware, "quantity");
                        Double volumeMore = (Double) Util.get(rate, "volumeMore");
                        Double volumeLess = (Double) Util.get(rate, "volumeLess");
                        // The lower bound is exclusive and the upper bound inclusive. With
                        // volumeMore 1000 and volumeLess 2000, a volume of 1000 is reported, 2000
                        // passes and 2000.5 is reported. A null bound is not applied. The volume
                        // is unboxed, which the fill check above allows.
                        if (volumeMore != null && volume <= volumeMore || volumeLess != null && volume > volumeLess) {
                            // Only the bounds that exist are listed. When volumeLess is null the
                            // message gives just the lower bound.
                            StringBuilder sb = new StringBuilder();
                            sb.append("Для категории " + category + " и номера перечня " + standard
                                    + " объем двигателя должен быть");
                            if (volumeMore != null) {
                                sb.append(" от " + Format.c(volumeMore));
                            }
                            if (volumeLess != null) {
                                sb.append(" до " + Format.c(volumeLess));
                            }
                            sb.append(" СМ3.");
                            registerError(errors, sb.toString(), "quantity", "dtJava97", null, nameResolver);
                        }

                        // Масса в единицах с кодом 166 делится на 1000 перед сравнением со ставкой
                        Double weight = (Double) Util.get(ware, "exciseQuantity");
                        if (weight != null && "166".equals(Util.get(ware, "unitExcise.code"))) {
                            // The quotient is rounded HALF_UP to three decimals, so 3500 becomes
                            // 3.5. Weights in other units are compared with the bounds unchanged.
                            weight = new BigDecimal((double) weight).divide(new BigDecimal("1000")).setScale(3, RoundingMode.HALF_UP).doubleValue();
                        }
                        Double weightMore = (Double) Util.get(rate, "weightMore");
                        Double weightLess = (Double) Util.get(rate, "weightLess");
                        // Same bound rule as for volume: equal to weightMore is reported, equal to
                        // weightLess passes, and a null bound is ignored.
                        if (weightMore != null && weight <= weightMore || weightLess != null && weight > weightLess) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Для категории " + category + " и номера перечня " + standard
                                    + " полная масса должна быть");
                            if (weightMore != null) {
                                sb.append(" от " + Format.c(weightMore));
                            }
                            if (weightLess != null) {
                                sb.append(" до " + Format.c(weightLess));
                            }
                            sb.append(" ТПМ.");
                            registerError(errors, sb.toString(), "exciseQuantity", "dtJava97", null, nameResolver);
                        }
                    }
                }


                // An empty payments set is reported with the extra short 2. validatePaymentsPart
                // then adds nothing to mapG47 for this ware.
                if (IsEmptyProcedures.isEmptySet(ware, "payments")) {
                    registerError(errors, "Графа 47 - Платежи не рассчитаны.", "payments.jump",
                            "dtJava129", null, nameResolver, (short) 2);
                }

                // Documents and then payments are checked after the ware's own fields. Both nest
                // their labels under the wares index set above, so their messages name this ware.
                validateDocumentPart(ware, errors, stterms, type, nameResolver);
                validatePaymentsPart(ware, errors, stterms, type, nameResolver);
            }
        }
    }

    /**
     * Checks one country triple given by attribute paths. The alpha-2 code must be filled and
     * resolve in the country classifier at declarationDate. The record's short name must equal the
     * instance's, and the record's numeric code must equal the instance's when that is filled. An
     * empty or unknown alpha-2 stops after one message. errPrefix starts every message.
     */
    private void fullCountryCheck(List<ControlError> errors, Map<String, Object> stterms, Instance instance, Type type, ChainNameResolver nameResolver,
            String errPrefix, String counryCode, String countryAlpha2, String countryShort) {
        if (IsEmptyProcedures.isEmptyOrNull(instance, countryAlpha2)) {
            registerError(errors, errPrefix + ": " + "Буквенный код страны должен быть заполнен.", countryAlpha2,
                    "utJavaXX", null, nameResolver);
        } else {
            Instance country = (Instance) ClassifierProcedures.getValidCountryTSClassifierByAlpha2(stterms,
                    instance, type, countryAlpha2, declarationDate);
            if (country == null) {
                registerError(errors, errPrefix + ": " + "Буквенный код страны должен соответствовать классификатору.", countryAlpha2,
                        "utJavaXX", null, nameResolver);
            } else {
                // The classifier's short value is the receiver of equals, so an empty name on the
                // instance counts as a mismatch.
                if (!Util.get(country, "short").equals(Util.get(instance, countryShort))) {
                    registerError(errors, errPrefix + ": " + "Название страны должно соответствовать классификатору.", countryShort,
                            "utJavaXX", null, nameResolver);
                }
                // The numeric code is compared only when present. An absent numeric code is
                // accepted here even though the alpha-2 code resolved.
                if (Util.get(instance, counryCode) != null && !Util.get(country, "code").equals(Util.get(instance, counryCode))) {
                    registerError(errors, errPrefix + ": " + "Цифровой код страны должен соответствовать буквенному коду.", counryCode,
                            "utJavaXX", null, nameResolver);
                }
            }
        }
    }

    /**
     * Requires at least one contact. Each entry's sortIndex goes through Format.c and is parsed
     * back to position its messages, and the label is removed in finally.
     */
    private void validateContacts(Collection<Instance> contacts, List<ControlError> errors, Map<String, Object> stterms, Type type, ChainNameResolver nameResolver) {
        if (!contacts.isEmpty()) {
            nameResolver.addSet("USContactListFiller", "Контакт №");
            try {
                for (Instance contact : contacts) {
                    Integer sortIndex = Integer.valueOf(Format.c(Util.get(contact, "sortIndex")));
                    nameResolver.setIndexFor("USContactListFiller", sortIndex);

                    // Only a contact type given without a value is reported. A value without a
                    // type, or an entry with neither, passes.
                    if (Util.get(contact, "code") != null && Util.get(contact, "contact") == null) {
                        registerError(errors, "Номер должен быть заполнен.", "contact",
                                "utJavaXX", null, nameResolver);
                    }
                }
            } finally {
                nameResolver.delSet("USContactListFiller");
            }
        } else {
            registerError(errors, "Графа 54: Контакты должны быть заполнены.", "USContactListFiller",
                    "utJavaXX", null, nameResolver);
        }
    }
}
