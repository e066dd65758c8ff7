package com.torvaren.customs.control.utilization;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.DatesProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.StructureError;
import com.torvaren.customs.control.utils.StructureProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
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
 * Checks the presented documents of one ware, box 44, and adds any violations to the caller's
 * error list.
 */
public class UtErrorsServ1Control
        extends CommonControl
        implements PaymentConstants{
    private static final Logger log = Logger.getLogger(UtErrorsServ1Control.class);

    private Date declarationDate;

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
        // With no document collection, nothing is checked and the resolver is left untouched.
        Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");
        Instance decl = (Instance) Util.get(ware, "declaration");

        // Duplicate index for this ware, nested as code -> number -> date -> set of payment codes.
        // A document is a duplicate only when all four values match an earlier one. It lives for
        // one call only, so duplicates are found within a single ware's documents.
        HashMap<String, HashMap<String, HashMap<String, HashSet<String>>>> uniqueDocs = new HashMap<>();

        if (docs != null) {
            String partName = "DTPresentedDocument";
            // Registered before the try so that the finally block always removes it, even if a
            // check throws partway through the list.
            nameResolver.addSet(partName, " Графа 44 - Предоставленный документ № ");
            try {
                for (Instance doc : docs) {

                    // A missing sort index is logged and replaced by 0, so errors for that
                    // document still get a number.
                    Short index = (Short) Util.get(doc, "sortIndex");
                    if (index == null) {
                        log.error("Index in DTPresentedDocument is null");
                        index = 0;
                    }

                    // Set before any check so every error raised for this document carries its own
                    // index.
                    nameResolver.setIndexFor(partName, index);

                    // Documents with codes 10000 and 10001 go through none of the checks below and
                    // are not entered into the duplicate index.
                    if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10000") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10001")) {

                    } else {
                        // Код срока: 1 - менее года, 2 - год и больше (от даты выпуска ДТ)
                        if (!IsEmptyProcedures.isEmptyOrNull(decl, "dateC") && EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10011")) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportDate")) {
                                Date dateCOld = (Date) Util.get(decl, "dateC");
                                Date temporaryImportDate = (Date) Util.get(doc, "temporaryImportDate");
                                // The release date plus one calendar year marks the boundary
                                // between code 1 and code 2. For example, a release on 15.03.2023
                                // gives 15.03.2024: a term on or after that date needs code 2, and
                                // an earlier term needs code 1. Calendar.add moves 29 February to
                                // 28 February of the next year.
                                Calendar calDateC = Calendar.getInstance();
                                calDateC.setTime(dateCOld);
                                calDateC.add(Calendar.YEAR, 1);
                                Date dateCNew = calDateC.getTime();
                                // A term falling exactly one year after release counts as "a year
                                // or more". Only the pairings that contradict the dates are
                                // reported, so an empty code or another value raises nothing here.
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

                        if (IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code") || (!ClassifierProcedures.isValidCodeInRegistrationTSClassifier(additional, doc, configurator, "PrDocumentModeCode.code"))) {
                            registerError(errors, "Код вида предоставленного документа должен быть заполнен и соответствовать классификатору.", "PrDocumentModeCode.code", "dtJava21", null, nameResolver);
                        }

                        // An invalid simplification code stops here. The 09011/"B" rule below runs
                        // only when the code is empty or valid.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "specialSimplifiedCode.code") && (!ClassifierProcedures.isValidCodeInSpecialSimplifiedClassifier(additional, doc, configurator, "specialSimplifiedCode.code"))) {
                            registerError(errors, "Код вида упрощений должен соответствовать классификатору.", "specialSimplifiedCode.code", "dtJava22", null, nameResolver);
                        } else {
                            if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09011") && !EqualsProcedures.isEquals(doc, "specialSimplifiedCode.code", "B") && EqualsProcedures.isEquals(decl, "DeclarationKind.code", "ВДТ") && EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "40")) {
                                registerError(errors, "Для УЭО для документа под кодом 09011 в поле \"Код вида упрощений\" должен быть указан символ В.", "specialSimplifiedCode.code", "dtJava23", null, nameResolver, (short) 1);
                            }
                        }

                        // The alpha-2 country is required only for codes 06011 and 06013. Its
                        // classifier validity is checked separately below for any code.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.alpha2") && EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"06011", "06013"})) {
                            registerError(errors, "Поле буквенный код страны (сертификат происхождения) должно быть заполнено.", "countryCode.alpha2", "dtJava131", null, nameResolver);
                        }

                        // The combined code/alpha-2 check runs only when each code passed on its
                        // own, so one bad value does not produce a second, combined error.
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

                        // Presence of the payment code is required only for 07011, 07021 and
                        // 07022. Validity is checked separately for any filled value.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "customsPaymentModeCodeType.code") && EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"07011", "07021", "07022"})) {
                            registerError(errors, "Для данного документа (" + Util.get(doc, "PrDocumentModeCode.code") + ") код вида таможенного платежа должен быть заполнен.", "customsPaymentModeCodeType.code", "dtJava27", null, nameResolver);
                        }

                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "customsPaymentModeCodeType.code") && (!ClassifierProcedures.isValidCodeInPaymentTSClassifier(additional, doc, configurator, "customsPaymentModeCodeType.code", null))) {
                            registerError(errors, "Код вида таможенного платежа должен соответствовать классификатору.", "customsPaymentModeCodeType.code", "dtJava130", null, nameResolver);
                        }

                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "presentingLackingDate") && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
                            Date presentingLackingDate = (Date) Util.get(doc, "presentingLackingDate");
                            Date declarationDate = (Date) Util.get(decl, "declarationDate");
                            // A date equal to the declaration date is accepted, and only an
                            // earlier one is reported.
                            if (presentingLackingDate.before(declarationDate)) {
                                registerError(errors, "Для данного документа дата представления недостающего документа (" + Format.c(presentingLackingDate, "dd.MM.yyyy") + ") должна быть больше либо равна даты заполнения декларации (" + Format.c(declarationDate, "dd.MM.yyyy") + ").", "presentingLackingDate", "dtJava28", null, nameResolver);
                            }
                        }

                        // The 05013 rule is skipped when the customs office code already failed
                        // the classifier, which avoids two errors on one field.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "customsOffice.code") && (!ClassifierProcedures.isValidCodeInBelarusCustomsClassifier(additional, doc, configurator, "customsOffice.code"))) {
                            registerError(errors, "Код таможенного органа должен соответствовать классификатору.", "customsOffice.code", "dtJava30", null, nameResolver);
                        } else {
                            if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "05013") && !EqualsProcedures.isEquals(doc, "customsOffice.code", "02000")) {
                                registerError(errors, "Для данного документа код таможенного органа должен быть заполнен и равен 02000.", "customsOffice.code", "dtJava29", null, nameResolver);
                            }
                        }

                        // Codes 05012 and 05014 need some office code. Code 05013 is held to 02000
                        // by dtJava29 above.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "customsOffice.code") && EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"05012", "05014"})) {
                            registerError(errors, "Для данного документа код таможенного органа должен быть заполнен.", "customsOffice.code", "dtJava31", null, nameResolver);
                        }

                        // A date is required unless the code is one of the four listed or begins
                        // with 08 or 10.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                            if (!EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"01092", "03031", "02024", "02025"})) {
                                if (!EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "08") && (!EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "10"))) {
                                    registerError(errors, "Для данного документа дата документа должна быть заполнена.", "prDocumentDate", "dtJava32", null, nameResolver);
                                }
                            }
                        }

                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate") && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
                            Date prDocumentDate = (Date) Util.get(doc, "prDocumentDate");
                            Date declarationDate = (Date) Util.get(decl, "declarationDate");
                            // A document dated on the declaration date passes, and only a later
                            // one is reported.
                            if (declarationDate.before(prDocumentDate)) {
                                registerError(errors, "Для данного документа дата выдачи (" + Format.c(prDocumentDate, "dd.MM.yyyy") + ") должна быть меньше даты заполнения декларации (" + Format.c(declarationDate, "dd.MM.yyyy") + ").", "prDocumentDate", "dtJava33", null, nameResolver);
                            }
                        }

                        // The generic required-number rule excludes codes beginning with 10 and
                        // code 03031. An empty 03031 number is reported as dtJava48 instead.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber") && (!EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "10")) && (!EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03031"))) {
                            registerError(errors, "Для данного документа номер документа должен быть заполнен.", "prDocumentNumber", "dtJava34", null, nameResolver);
                        }

                        // Presence only; the allowed values 1 and 2 are enforced by dtJava62.
                        if (IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportCode") && EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"10011", "10012"})) {
                            registerError(errors, "В случае процедуры временного ввоза/вывоза код срока временного ввоза/вывоза должен быть заполнен и принимать значение равное 1 или 2.", "temporaryImportCode", "dtJava35", null, nameResolver);
                        }

                        if (IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportDate") && EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"10011", "10012", "10013", "08011", "08012", "08013"})) {
                            registerError(errors, "В случае процедуры временного ввоза/вывоза, переработки, таможенного склада поле \"Срок\" должно быть заполнено.", "temporaryImportDate", "dtJava36", null, nameResolver);
                        }

                        if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                            // The limit is strictly more than 5 years, so a gap of exactly 5 whole
                            // years passes.
                            if (DatesProcedures.getYearsCountBetweenTwoDates(decl, "declarationDate", doc, "prDocumentDate") > 5L) {
                                registerError(errors, "Разность между датой выдачи документа и датой заполнения декларации более 5 лет.", "prDocumentDate", "dtJava37", null, nameResolver, (short) 1);
                            }
                        }

                        // A 03012 document is compared with every 03011 document in the same ware,
                        // so several earlier 03011 documents can each produce an error. Equal
                        // dates pass.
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

                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code")) {
                            String docCode = (String) Util.get(doc, "PrDocumentModeCode.code");
                            // Codes 07011 and 07012 report a missing name with level 1 under
                            // dtJava39. Other 07 codes use the default form under dtJava40.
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

                        // When both country fields are filled but do not form a classifier pair,
                        // the fix is taken first as the alpha-2 matching the numeric code. Failing
                        // that, it is the numeric code matching the alpha-2. The error is attached
                        // to the field that fix would change.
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

                                    // If neither lookup resolves, fix stays null and the error
                                    // points at prefCountryCode.code.
                                    registerError(errors, "Поле \"Код страны классификации документов, подтверждающих наличие льгот или особенности по уплате таможенных платежей\" не соответствует классификатору.", field, "dtJava42", null, nameResolver, (short) 2, fix);
                                }
                            } else {
                                // With only the alpha-2 filled, it is accepted if the classifier
                                // can map it to a numeric code.
                                if (ClassifierProcedures.getValidCodeInCountryTSClassifier(additional, doc, configurator, "prefCountryCode.alpha2", null) == null) {
                                    registerError(errors, "Поле \"Код страны классификации документов, подтверждающих наличие льгот или особенности по уплате таможенных платежей\" не соответствует классификатору.", "prefCountryCode.alpha2", "dtJava43", null, nameResolver, (short) 2);
                                }
                            }
                        }

                        // The expiry and term checks against the declaration date are skipped for
                        // correction kinds ПВ and ПД. A missing correction kind keeps them active.
                        String correctionKind = (String) Util.get(decl, "CorrectionKind");
                        Date docDateOff = (Date) Util.get(doc, "prDocumentDateOff");
                        Date tempImportDate = (Date) Util.get(doc, "temporaryImportDate");

                        if (correctionKind == null || (!"ПВ".equals(correctionKind) && !"ПД".equals(correctionKind))) {
                            Date declDate = (Date) Util.get(decl, "declarationDate");

                            // Uses before(), so an expiry on the declaration date itself is
                            // accepted.
                            if (declDate != null && docDateOff != null && docDateOff.before(declDate)) {
                                registerError(errors, "Дата декларации должна быть меньше, чем дата окончания действия документа.", "prDocumentDateOff", "dtJava44", null, nameResolver, (short) 1);
                            }

                            if (declDate != null && tempImportDate != null && tempImportDate.before(declDate)) {
                                registerError(errors, "Дата декларации должна быть меньше, чем срок временного ввоза/вывоза, переработки, хранения.", "temporaryImportDate", "dtJava45", null, nameResolver, (short) 2);
                            }
                        }

                        Date docDateOn = (Date) Util.get(doc, "prDocumentDateOn");
                        // A start date equal to the end date is accepted.
                        if (docDateOn != null && docDateOff != null && docDateOff.before(docDateOn)) {
                            registerError(errors, "Дата начала действия документа должна быть меньше, чем дата окончания действия документа.", "prDocumentDateOn", "dtJava46", null, nameResolver, (short) 2);
                        }

                        // Поиск повторяющихся документов по коду, номеру, дате и коду вида платежа
                        String code = Util.get(doc, "PrDocumentModeCode.code") == null ? "" : (String) Util.get(doc, "PrDocumentModeCode.code");
                        // Missing values become "" so they still take part in the key. For
                        // example, two documents with code 07011, no number, date 01.02.2020 and
                        // no payment code count as duplicates.
                        String number = Util.get(doc, "prDocumentNumber") == null ? "" : (String) Util.get(doc, "prDocumentNumber");
                        // The date is formatted to dd.MM.yyyy, so documents whose dates differ
                        // only by time of day still collide.
                        String date = Util.get(doc, "prDocumentDate") == null ? "" : Format.c((Date) Util.get(doc, "prDocumentDate"), "dd.MM.yyyy");
                        String cp = Util.get(doc, "customsPaymentModeCodeType.code") == null ? "" : (String) Util.get(doc, "customsPaymentModeCodeType.code");
                        // Documents without a code are never entered into the index and never
                        // reported as duplicates.
                        if (!"".equals(code)) {
                            // The first occurrence of a code/number/date/payment tuple is
                            // recorded. Every later identical document reports dtJava47, so three
                            // copies give two errors.
                            if (uniqueDocs.containsKey(code)) {
                                if (uniqueDocs.get(code).containsKey(number)) {
                                    if (uniqueDocs.get(code).get(number).containsKey(date)) {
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
                        // The literal phrase is accepted only in exactly this upper-case form. Any
                        // other non-empty value must match the dated registration-number
                        // structure.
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
                        // The "BY" prefix test uses the trimmed number, while the structure checks
                        // read the field itself. Numbers of code 01191 that do not start with "BY"
                        // get no structure check here.
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "01191") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber") && number.trim().startsWith("BY")) {
                            StructureError error1 = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "BY", "/", "112", " ", "digit", "digit", ".", "digit", "digit", ".", " ", "digit", "digit", "digit", " ", "digit", "digit", "digit", "digit", "digit");
                            StructureError error2 = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "BY", "/", "112", " ", "digit", "digit", ".", "digit", "digit", ".", " ", "anyT", "anyP", "digit", "digit", "digit", " ", "digit", "digit", "digit", " ", "digit", "digit", "digit", "digit", "digit");
                            // The number is valid if it matches either pattern, so an error is
                            // raised only when both checks fail.
                            if (error1 != null && error2 != null) {
                                // Both patterns share the prefix "BY/112 dd.dd. ", which is 14
                                // characters (2+1+3+1+2+1+2+1+1), so index 14 is where they first
                                // differ. A failure of both there means the number matches neither
                                // alternative at that spot, and the message lists both
                                // expectations joined by "или".
                                if (error1.getIndex() == error2.getIndex() && error1.getIndex() == 14) {
                                    registerError(errors, StructureProcedures.getBeginning(error1.getIndex()) + error1.getExpected() + " или " + error2.getExpected() + ".", "prDocumentNumber", "dtJava51", null, nameResolver, (short) 1);
                                } else {
                                    // Otherwise the pattern that matched further (the higher
                                    // index) supplies the message. On a tie, the first pattern's
                                    // message wins.
                                    registerError(errors, error1.getIndex() >= error2.getIndex() ? error1.getError() : error2.getError(), "prDocumentNumber", "dtJava52", null, nameResolver, (short) 1);
                                }
                            }
                        }
                        if ("09019".equals(code)) {
                            if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
                                StructureError error = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "pto5", "/", "dd", "mm", "y", "9", "number6");
                                if (error != null) {
                                    String message = null;
                                    // The alternatives apply only to numbers starting with 05536
                                    // or 05540. For any other number, a failure of the main
                                    // pattern is reported as is.
                                    if (number.startsWith("05536") || number.startsWith("05540")) {
                                        // для этих таможен допустимы также номера с буквой Р или Л
                                        StructureError error1 = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "pto5", "/", "y", "Р", "digits6");
                                        StructureError error2 = StructureProcedures.checkStructure(additional, doc, "prDocumentNumber", "pto5", "/", "y", "Л", "digits6");
                                        // If either alternative matches, message stays null and
                                        // nothing is reported, even though the main pattern
                                        // failed.
                                        if (error1 != null && error2 != null) {
                                            // If the main pattern got further than the first
                                            // alternative, its own message is the most specific
                                            // one. error2 is not compared with the main pattern at
                                            // this step.
                                            if (error.getIndex() > error1.getIndex()) {
                                                message = error.getError();
                                            } else {
                                                // When the main pattern and the first alternative
                                                // both stop at index 6, the message offers both
                                                // expectations for that position.
                                                if (error1.getIndex() == error.getIndex() && error.getIndex() == 6) {
                                                    message = StructureProcedures.getBeginning(error.getIndex()) + error.getExpected() + " или " + error1.getExpected() + ".";
                                                } else {
                                                    // When the two alternatives both stop at index 7,
                                                    // they differ only in the letter there, so the
                                                    // message offers both letters.
                                                    if (error1.getIndex() == error2.getIndex() && error1.getIndex() == 7) {
                                                        message = StructureProcedures.getBeginning(error1.getIndex()) + error1.getExpected() + " или " + error2.getExpected() + ".";
                                                    } else {
                                                        // In every other case, the alternative that matched
                                                        // further is reported. On a tie, the first
                                                        // alternative is reported.
                                                        message = error1.getIndex() >= error2.getIndex() ? error1.getError() : error2.getError();
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        message = error.getError();
                                    }
                                    // A null message means an alternative format matched, so the
                                    // number is accepted.
                                    if (message != null) {
                                        registerError(errors, message, "prDocumentNumber", "dtJava53", null, nameResolver, (short) 2);
                                    }
                                }
                            }
                        }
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

                        // Only 1 and 2 are allowed once the term code is filled. An empty code is
                        // handled by dtJava35 for 10011 and 10012.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportCode")) {
                            Integer tic = (Integer) Util.get(doc, "temporaryImportCode");
                            if (!(tic == 1 || tic == 2)) {
                                registerError(errors, "Если поле \"Код срока временного ввоза\" заполнено, то оно должно содержать 1 либо 2.", "temporaryImportCode", "dtJava62", null, nameResolver, (short) 2);
                            }
                        }
                        // For 03031 the date must stay empty, which matches its exemption from the
                        // required-date rule above.
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03031") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                            registerError(errors, "Для кода документа 03031 поле \"Дата\" должно быть не заполнено.", "PrDocumentModeCode.code", "dtJava63", null, nameResolver, (short) 1);
                        }
                        if ((EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012")) && IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {
                            registerError(errors, "Для документа с кодом " + Util.get(doc, "PrDocumentModeCode.code") + " не заполнено поле \"Код дополнительной информации о документах\"", "PreferenciiDocID.code", "dtJava64", null, nameResolver, (short) 1);
                        }
                        // The additional-info code is validated together with the document kind
                        // code. When it fails, none of the element checks below run.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {
                            if (!ClassifierProcedures.isValidCodeInDocAdditionalInfoClassifier(additional, doc, configurator, "PrDocumentModeCode.code", "PreferenciiDocID.code")) {
                                registerError(errors, "Код дополнительной информации о документах должен соответствовать классификатору.", "PreferenciiDocID.code", "dtJava65", null, nameResolver, (short) 2);
                            } else {
                                // Code 10021 must carry additional-info code 001. Only then are
                                // its elements 4-6 checked below.
                                if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021") && !IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code") && !EqualsProcedures.isEquals(doc, "PreferenciiDocID.code", "001")) {
                                    registerError(errors, "Для документа с кодом 10021 в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 1-3\" должно содержать значение \"001\".", "PreferenciiDocID.code", "dtJava66", null, nameResolver, (short) 2);
                                } else {
                                    if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {

                                        // For 07011, elements 4 and 5 must hold at least two
                                        // characters, either "00" or an item number. Their content
                                        // is not checked further here.
                                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011") && (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId1") || ((String) Util.get(doc, "prefDocId1")).length() < 2)) {
                                            registerError(errors, "Для кода вида документа 07011 в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 4,5\" должно быть заполнено и содержать значение \"00\" или номер пункта перечня товаров, временно ввозимых с полным условным освобождением от уплаты таможенных пошлин, налогов.", "prefDocId1", "dtJava67", null, nameResolver, (short) 2);
                                        }

                                        // For 07012 and 10021, elements 4 and 5 must be exactly
                                        // "00".
                                        if ((EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021")) && (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId1") || !EqualsProcedures.isEquals(doc, "prefDocId1", "00"))) {
                                            registerError(errors, "Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 4,5\" должно быть заполнено и содержать значение \"00\".", "prefDocId1", "dtJava68", null, nameResolver, (short) 2);
                                        }
                                        // For all three codes, element 6 must be exactly "0".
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
                // Removing the set here keeps the "Графа 44" prefix from leaking into errors of
                // later parts that share this resolver.
                nameResolver.delSet(partName);
            }
        }
    }
}
