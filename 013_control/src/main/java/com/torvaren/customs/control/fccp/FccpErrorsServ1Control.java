/*
 * Runs field-level checks over either a declaration instance or a single ware instance and
 * collects ControlError entries in a list that validate returns. For a declaration, validate first
 * compares the declared customCost with a total rebuilt from its wares, then checks every ware. A
 * lone ware is wrapped in a one-element list and gets only the ware checks. validateWarePart
 * checks each ware's document set, its four privilege codes and its cost method, then passes the
 * ware on to validateDocumentPart and validateCalculationDetailsPart. One ChainNameResolver is
 * shared by all calls: each nested part adds its set, sets the current item's index before
 * registering errors, and removes the set in a finally block.
 */
package com.torvaren.customs.control.fccp;

import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Keeps no instance state beyond the static logger, and each validate call builds its own error
 * list and name resolver.
 */
public class FccpErrorsServ1Control extends CommonControl {

    /**
     * Used only to report documents or payment rows whose sortIndex is null.
     */
    private static final Logger log = Logger.getLogger(FccpErrorsServ1Control.class);

    public short getControlType() {
        return 2;
    }

    public short getSeverity() {
        return 1;
    }

    /**
     * The returned list is never null. An instance that is neither FccpDeclaration nor FccpWare
     * leaves wares null, so no check runs and the list comes back empty.
     */
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance inst) {

        List<ControlError> listWithErrors = new ArrayList<ControlError>(); // Список ошибок.
        ChainNameResolver nameResolver = new ChainNameResolver();

        Collection<Instance> wares = null; // Список товаров.

        if (Util.instanceOf(inst, "FccpDeclaration")) {
            validateDeclarationPart(inst, listWithErrors, context, type, nameResolver);
            // The "wares" set is added only after the declaration-level check has run, so the
            // customCost error from validateDeclarationPart is not tied to any ware. On the
            // single-ware path this set is never added.
            nameResolver.addSet("wares", "Товар №");
            wares = (Collection<Instance>) Util.get(inst, "wares");
        } else if (Util.instanceOf(inst, "FccpWare")) {
            wares = new ArrayList<Instance>();
            wares.add(inst);
        }

        // Runs on both paths. A null collection makes validateWarePart do nothing.
        validateWarePart (wares, listWithErrors, context, type, nameResolver);


        return listWithErrors;

    }

    private void validateDeclarationPart(Instance decl, List<ControlError> errors, Map<String, Object> context, Type type, ChainNameResolver nameResolver) {

        // The whole cost check is skipped when the declaration has no customCost. When customCost
        // is set, the declaration must also carry a non-null wares collection for the loop below.
        Double currentCustomCost = (Double) Util.get(decl, "customCost");
        if (currentCustomCost != null) {
            Collection<Instance> wares = (Collection<Instance>) Util.get(decl, "wares");

            // Sums in BigDecimal so that adding many ware differences does not pile up binary
            // rounding error.
            BigDecimal res = new BigDecimal("0");
            for (Instance ware : wares) {
                // A missing customCost or correctCustomCost counts as 0, so a ware with neither
                // value adds nothing to the total.
                Double customCost = Util.get(ware, "customCost") == null ? 0 : (Double) Util.get(ware, "customCost");
                Double correctCustomCost = Util.get(ware, "correctCustomCost") == null ? 0 : (Double) Util.get(ware, "correctCustomCost");
                Double difference = customCost - correctCustomCost;
                // The subtraction itself is still done in double. Building the BigDecimal from the
                // string form keeps its shortest decimal text, so 0.3 - 0.1 enters as
                // 0.19999999999999998 and not as a longer binary expansion.
                res = res.add(new BigDecimal(difference + ""));
            }

            Double dtCustomCost = Util.get(decl, "dtCustomCost") == null ? 0 : (Double) Util.get(decl, "dtCustomCost");
            res = res.add(new BigDecimal(dtCustomCost + ""));

            // Rounds the total to whole units, half up. Example: ware A 100.4 - 50.2 = 50.2, ware
            // B 10 - null = 10, dtCustomCost 1000; the sum is 1060.2 and it rounds to 1060.
            res = res.setScale(0, RoundingMode.HALF_UP);

            // An exact double comparison against a whole number, so any declared value with a
            // fraction, such as 1060.4, is always reported.
            if (currentCustomCost.doubleValue() != res.doubleValue()) {
                // The rounded total is passed as the last argument, after the (short) 2.
                registerError(errors, "Графа 12 - Указанная откорректированная таможенная стоимость (" + Format.c(currentCustomCost) + ") не совпадает с откорректированной таможенной стоимостью, рассчитанной по декларации (" + Format.c(Double.valueOf(res.doubleValue())) + ").", "customCost", "fccpJava1", null, nameResolver, (short) 2, Double.valueOf(res.doubleValue()));
            }
        }
    }

    private void validateDocumentPart(Instance ware, List<ControlError> errors, Map<String, Object> context, Type type, ChainNameResolver nameResolver) {
        // A null documents collection skips every document check. An empty one only adds and
        // removes the "documents" set.
        Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "documents");
        Instance decl = (Instance) Util.get(ware, "declaration");

        if (docs != null) {
            // Added for the length of the loop so that errors for a document are named under the
            // current ware and that document's index.
            nameResolver.addSet("documents", " Графа 44 - Документ № ");

            try {
                for (Instance doc : docs) {
                    Short index = (Short) Util.get(doc, "sortIndex");

                    // A missing sortIndex is logged and replaced by 0, so errors for such
                    // documents are still recorded under index 0.
                    if (index == null) {
                        log.error("Index in documents is null");
                        index = 0;
                    }

                    // Must run before any registerError in this iteration, or the error would
                    // carry the previous document's index.
                    nameResolver.setIndexFor("documents", index.shortValue());


                    // Each dated 03012 document is compared with every dated 03011 document in the
                    // same ware, so one 03012 document can raise several fccpJava2 errors.
                    if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03012") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
                        for (Instance ins : docs) {
                            if (EqualsProcedures.isEquals(ins, "PrDocumentModeCode.code", "03011") && !IsEmptyProcedures.isEmptyOrNull(ins, "prDocumentDate")) {
                                Date date03011 = (Date) Util.get(ins, "prDocumentDate");
                                Date date03012 = (Date) Util.get(doc, "prDocumentDate");
                                // Uses a strict before test, so equal dates pass.
                                if (date03012.before(date03011)) {
                                    registerError(errors, "Дата документа с кодом 03012 (" + Format.c(date03012, "dd.MM.yyyy") + ") должна быть больше даты документа с кодом 03011 (" + Format.c(date03011, "dd.MM.yyyy") + ").", "prDocumentDate", "fccpJava2", null, nameResolver);
                                }
                            }
                        }
                    }

                    if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10014") && IsEmptyProcedures.isEmptyOrNull(doc, "processingGoodsCost")) {
                        registerError(errors, "Для кода вида докумета 10014 должно быть заполнено поле \"Стоимость операций по переработке\".", "processingGoodsCost", "fccpJava3", null, nameResolver);
                    }

                    if (!IsEmptyProcedures.isEmptyOrNull(doc, "prefCountryCode.alpha2")) {
                        Object fix = null; String field = null;
                        // When both code and alpha2 are set but do not form a valid pair, the
                        // error field and trailing value are chosen by which side can be repaired.
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "prefCountryCode.code")) {
                            if (!ClassifierProcedures.isValidCodeAndAlpha2InCountryTSClassifier(context, doc, type, "prefCountryCode.code", "prefCountryCode.alpha2", null)) {
                                fix = ClassifierProcedures.getValidAlpha2InCountryTSClassifier(context, doc, type, "prefCountryCode.code", null);
                                field = "prefCountryCode.alpha2";
                                // The first lookup found no alpha2 for the code, so the code is
                                // looked up from alpha2 instead and the error moves to the code
                                // field. fix can still be null if neither lookup succeeds.
                                if (fix == null) {
                                    fix = ClassifierProcedures.getValidCodeInCountryTSClassifier(context, doc, type, "prefCountryCode.alpha2", null);
                                    field = "prefCountryCode.code";
                                }
                                registerError(errors, "Поле \"Код страны классификации документов, подтверждающих наличие льгот или особенности по уплате таможенных платежей\" не соответствует классификатору.", field, "fccpJava4", null, nameResolver, (short) 2, fix);
                            }
                        } else {
                            // With alpha2 alone, the value passes only if the classifier can map
                            // it to a code.
                            if (ClassifierProcedures.getValidCodeInCountryTSClassifier(context, doc, type, "prefCountryCode.alpha2", null) == null) {
                                registerError(errors, "Поле \"Код страны классификации документов, подтверждающих наличие льгот или особенности по уплате таможенных платежей\" не соответствует классификатору.", "prefCountryCode.alpha2", "fccpJava5", null, nameResolver, (short) 2);
                            }
                        }
                    }

                    Date docDateOff = (Date) Util.get(doc, "prDocumentDateOff");
                    Date tempImportDate = (Date) Util.get(doc, "temporaryImportDate");
                    Date declDate = (Date) Util.get(decl, "declarationDate");

                    // Both this check and the next one need the declaration date and the other
                    // date to be present, and equal dates pass. The two checks pass different
                    // severity shorts (1 and 2).
                    if (declDate != null && docDateOff != null && docDateOff.before(declDate)) {
                        registerError(errors, "Дата декларации должна быть меньше, чем дата окончания действия документа.", "prDocumentDateOff", "fccpJava6", null, nameResolver, (short) 1);
                    }

                    if (declDate != null && tempImportDate != null && tempImportDate.before(declDate)) {
                        registerError(errors, "Дата декларации должна быть меньше, чем срок временного ввоза/вывоза, переработки, хранения.", "temporaryImportDate", "fccpJava7", null, nameResolver, (short) 2);
                    }

                    Date docDateOn = (Date) Util.get(doc, "prDocumentDateOn");
                    // The end date may not come before the start date, though it may equal it; the
                    // error is placed on the start-date field.
                    if (docDateOn != null && docDateOff != null && docDateOff.before(docDateOn)) {
                        registerError(errors, "Дата начала действия документа должна быть меньше, чем дата окончания действия документа.", "prDocumentDateOn", "fccpJava8", null, nameResolver, (short) 2);
                    }

                    if (!IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportCode")) {
                        // The value is cast to Integer, and only 1 or 2 is accepted.
                        Integer tic = (Integer) Util.get(doc, "temporaryImportCode");
                        if (tic.intValue() != 1 && tic.intValue() != 2) {
                            registerError(errors, "Если поле \"Код срока временного ввоза\" заполнено, то оно должно содержать 1 либо 2.", "temporaryImportCode", "fccpJava9", null, nameResolver, (short) 2);
                        }
                    }

                    // For 07011 or 07012 with a filled PreferenciiDocID that the classifier
                    // rejects, one error is logged and continue skips all later checks for this
                    // document, including the element checks below.
                    if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012")) {
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code") && !ClassifierProcedures.isValidCodeInDocAdditionalInfoClassifier(context, doc, type, "PrDocumentModeCode.code", "PreferenciiDocID.code")) {
                            registerError(errors, "Для документа с кодом " + Util.get(doc, "PrDocumentModeCode.code") + " в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 1-3\" должно соответствовать классификатору.", "PreferenciiDocID.code", "fccpJava10", null, nameResolver, (short) 2);
                            continue;
                        }
                    }

                    // A 10021 document whose filled PreferenciiDocID is not exactly "001" also
                    // skips the remaining checks through continue.
                    if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021") && !IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {
                        if (!EqualsProcedures.isEquals(doc, "PreferenciiDocID.code", "001")) {
                            registerError(errors, "Для документа с кодом 10021 в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 1-3\" должно содержать значение \"001\".", "PreferenciiDocID.code", "fccpJava11", null, nameResolver, (short) 2);
                            continue;
                        }
                    }

                    // The element checks below run only when PreferenciiDocID is filled, and only
                    // when the two classifier checks above did not already skip this document.
                    if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011")) {
                            // prefDocId1 is cast to String and needs at least two characters; for
                            // 07011 the content itself is not checked.
                            if (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId1") || ((String) Util.get(doc, "prefDocId1")).length() < 2) {
                                registerError(errors, "Для кода вида документа 07011 в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 4,5\" должно быть заполнено и содержать значение \"00\" или номер пункта перечня товаров, временно ввозимых с полным условным освобождением от уплаты таможенных пошлин, налогов.", "prefDocId1", "fccpJava12", null, nameResolver, (short) 2);
                            }
                        }

                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021")) {
                            // For 07012 and 10021, prefDocId1 must equal "00" exactly.
                            if (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId1") || !EqualsProcedures.isEquals(doc, "prefDocId1", "00")) {
                                registerError(errors, "Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 4,5\" должно быть заполнено и содержать значение \"00\".", "prefDocId1", "fccpJava13", null, nameResolver, (short) 2);
                            }
                        }

                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012") || EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021")) {
                            // The three codes share this rule: prefDocId must be exactly "0".
                            if ((IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId") || !EqualsProcedures.isEquals(doc, "prefDocId", "0"))) {
                                registerError(errors, "Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элемент 6\" должно быть заполнено и содержать значение \"0\".", "prefDocId", "fccpJava14", null, nameResolver, (short) 2);
                            }
                        }
                    }
                }
            } finally {
                // Removing the set in finally keeps "documents" out of the names used for the next
                // ware's and the payments' errors, even if a check throws.
                nameResolver.delSet("documents");
            }
        }
    }

    private void validateCalculationDetailsPart(Instance ware, List<ControlError> errors, Map<String, Object> context, Type type, ChainNameResolver nameResolver) {
        // The property name is spelled as the model uses it. A null collection skips every payment
        // check.
        Collection<Instance> calcDetails = (Collection<Instance>) Util.get(ware, "calculationDetalis");

        if (calcDetails != null) {
            nameResolver.addSet("calculationDetalis", " Графа B - Платеж № ");

            try {
                for (Instance calc : calcDetails) {
                    Short index = (Short) Util.get(calc, "sortIndex");
                    if (index == null) {
                        log.error("Index in calculationDetalis is null");
                        index = 0;
                    }

                    nameResolver.setIndexFor("calculationDetalis", index.shortValue());

                    // An exclusive-or check: exactly one of unp.code and idNumberFL must be
                    // filled. Both empty or both filled gives fccpJava15, which is placed on
                    // unp.code.
                    if ((IsEmptyProcedures.isEmptyOrNull(calc, "unp.code") && IsEmptyProcedures.isEmptyOrNull(calc, "idNumberFL")) || (!IsEmptyProcedures.isEmptyOrNull(calc, "unp.code") && !IsEmptyProcedures.isEmptyOrNull(calc, "idNumberFL"))) {
                        registerError(errors, "Должно быть заполнено либо поле \"УНП\", либо поле \"Идентификационный номер физического лица\".", "unp.code", "fccpJava15", null, nameResolver);
                    }

                    // The payment document number, and its date below, are required unless the
                    // ware's correctionFinal.code equals "2".
                    if (!EqualsProcedures.isEquals(ware, "correctionFinal.code", "2") && IsEmptyProcedures.isEmptyOrNull(calc, "numberDoc")) {
                        registerError(errors, "Для кода вида платежа " + Util.get(calc, "payment.code") + " не указан номер платежного документа.", "numberDoc", "fccpJava21", null, nameResolver);
                    }

                    if (!EqualsProcedures.isEquals(ware, "correctionFinal.code", "2") && IsEmptyProcedures.isEmptyOrNull(calc, "docDate")) {
                        registerError(errors, "Для кода вида платежа " + Util.get(calc, "payment.code") + " не указана дата платежного документа.", "docDate", "fccpJava22", null, nameResolver);
                    }
                }
            } finally {
                // Removed here for the same reason as "documents", so payment indices do not leak
                // into later wares.
                nameResolver.delSet("calculationDetalis");
            }
        }
    }

    private void validateWarePart(Collection<Instance> wares,  List<ControlError> errors, Map<String, Object> context, Type type, ChainNameResolver nameResolver) {

        if (wares != null) {

            for (Instance ware : wares) {
                // The ware index goes through its formatted text and is then parsed; any value
                // whose text is not an integer makes Integer.valueOf throw NumberFormatException.
                Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                nameResolver.setIndexFor("wares", wareIndex);

                // Для основного режима 40 при предыдущем режиме 21 среди документов должен быть документ с кодом 10014.
                if (EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "40") && EqualsProcedures.isEquals(ware, "PrecedingCustomsModeCode.code", "21")) {
                    Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "documents");
                    boolean doc10014Exists = false;
                    // fccpJava16 is raised only when the ware has at least one document and none
                    // has code 10014; a missing or empty document list gives no error here.
                    if (docs != null && docs.size() > 0) {
                        for (Instance doc : docs) {
                            if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10014")) {
                                doc10014Exists = true;
                                break;
                            }
                        }
                        if (!doc10014Exists) {
                            registerError(errors, "Графа 44 - Необходимо указать документ с кодом 10014 (Стоимость операций переработки товаров, помещенных под таможенную процедуру переработки товаров вне таможенной территории, для их помещения под таможенную процедуру выпуска для внутреннего потребления).", "documents.jump", "fccpJava16", null, nameResolver);
                        }
                    }
                }

                // Каждая преференция графы 36 должна содержать не менее двух символов (третья - не менее одного)
                // и соответствовать классификатору либо состоять из прочерков.
                String[] privileges = new String[] {
                        (String) Util.get(ware, "privilege1.code"),
                        (String) Util.get(ware, "privilege2.code"),
                        (String) Util.get(ware, "privilege3.code"),
                        (String) Util.get(ware, "privilege4.code")
                };
                // Parallel to privileges by position: entry i is used for the message, and i + 1
                // is the privilege number passed to the classifier.
                String[] privilegesNames = new String[] {
                        "оформлению",
                        "пошлине",
                        "акцизу",
                        "НДС"
                };
                for (int i = 0; i < privileges.length; i++) {
                    // The third privilege (i == 2) needs at least one character and the others
                    // need two. Example: privilege1 "-" has length 1 < 2 and gets fccpJava17,
                    // while privilege3 "-" passes this length test.
                    if (privileges[i] == null || privileges[i].length() < (i == 2 ? 1 : 2)) {
                        registerError(errors, "Графа 36 - Преференция по " + privilegesNames[i] + " должна содержать " + (i == 2 ? "1 символ из классификатора либо -." : "2 символа из классификатора либо --."), "privilege" + (i + 1) + ".code", "fccpJava17", null, nameResolver);
                    } else {
                        if (!ClassifierProcedures.isValidCodeInPrivilegeClassifier(context, ware, type, "privilege" + (i + 1) + ".code", i + 1, null)) {
                            // A code the classifier rejects is still accepted if it is exactly the
                            // dash placeholder: "-" for the third privilege, "--" for the rest.
                            if (!privileges[i].equals((i == 2 ? "-" : "--"))) {
                                registerError(errors, "Графа 36 - Преференция по " + privilegesNames[i] + " должна соответствовать классификатору либо содержать " + (i == 2 ? "-." : "--."), "privilege" + (i + 1) + ".code", "fccpJava18", null, nameResolver);
                            }
                        }
                    }
                }

                // Заполнено ли поле Метод определения стоимости (Графа 43)
                if (Util.isEmptyOrNull(ware, "costMethod.code")) {
                    registerError(errors, "Графа 43 - Код метода определения таможенной стоимости должен быть заполнен.", "costMethod.code", "fccpJava19", null, nameResolver);
                } else {
                    // Поле Метод определения стоимости соответствует классификатору
                    if (!ClassifierProcedures.isValidCodeInCostMethodTSClassifier(context, ware, type, "costMethod.code")) {
                        registerError(errors, "Графа 43 - Код метода определения таможенной стоимости должен соответствовать классификатору.", "costMethod.code", "fccpJava20", null, nameResolver);
                    }
                }

                // Контроль документов.
                validateDocumentPart(ware, errors, context, type, nameResolver);

                // Контроль платежей.
                validateCalculationDetailsPart(ware, errors, context, type, nameResolver);
            }
        }
    }
}
