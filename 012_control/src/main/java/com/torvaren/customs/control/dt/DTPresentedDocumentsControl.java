/*
 * Checks the presented-documents block (column 44) of one declared ware and records errors,
 * warnings and notices through the inherited register methods. validate first stores two values in
 * the shared params map: the registration-required flag, worked out from the declaration's total
 * cost against a 3000 euro threshold, and the office codes taken from the ware locations. Each
 * value is computed once and reused by later calls with the same map.
 * validatePresentedDocumentsPart then walks the ware's documents inside a section, running the
 * per-document checks and collecting flags, counts and duplicate keys. After the loop it applies
 * the ware-level rules that need a given document code for a given customs mode, preference or
 * transfer feature.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.DatesProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.StructureError;
import com.torvaren.customs.control.utils.StructureProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 *  Класс контроля раздела "Представленные документы" (Графа 44)
 */
public class DTPresentedDocumentsControl extends AbstractControl {
    private static final Logger LOG = Logger.getLogger(DTPresentedDocumentsControl.class);

    /**
     * Entry point for one ware. The two set* calls must run before the document walk, because
     * validatePresentedDocumentsPart reads registrationRequired from params and
     * validateDocumentNumber reads wareLocationOfficeCodes from it. The result is whatever
     * errors() holds from the base class after all register calls.
     */
    public List<ControlError> validate(Map<String, Object> params, Type type, Instance ware) {
        // The declaration is taken from the ware itself, so every check for this ware sees the
        // declaration date and header fields of the declaration that owns it.
        Instance decl = (Instance) Util.get(ware, "declaration");
        Date declarationDate = (Date) Util.get(decl, "declarationDate");
        setRegistrationRequired(decl, params);
        setWareLocationOfficeCodes(decl, params, type);
        validatePresentedDocumentsPart(params, type, decl, ware, declarationDate);
        return errors();

    }

    /**
     * Блок документов по графе 44
     *
     * @param params
     * @param type
     * @param decl
     * @param ware
     * @param declarationDate
     */
    protected void validatePresentedDocumentsPart(Map<String, Object> params, Type type, Instance decl, Instance ware, Date declarationDate) {
        // An empty document set only gives a warning. The Util.isAvailable guard skips the check
        // when the ware's type has no DTPresentedDocument property at all.
        if (Util.isAvailable(ware.getType(), "DTPresentedDocument") && IsEmptyProcedures.isEmptySet(ware, "DTPresentedDocument"))
            registerWarning("Графа 44. В представленные документы не внесен ни один документ.", "DTPresentedDocument.jump", "ДТ.44.1");

        // The flags below are set inside the loop and read only after it. For most codes the rule
        // is that at least one document with that code exists anywhere in the ware, not that every
        // document has it.
        boolean registrationExists = false;
        boolean doc10011Exists = false;
        boolean doc10012Exists = false;
        boolean doc10013Exists = false;
        boolean doc10014Exists = false;
        boolean doc10016Exists = false;
        boolean doc10021Exists = false;
        boolean doc10021WithImportDateExists = false;
        boolean doc10021WithPreferenciiDocIDExists = false;
        boolean doc10042Exists = false;
        boolean doc08011Exists = false;
        boolean doc08012Exists = false;
        boolean doc08013Exists = false;
        boolean doc09018Exists = false;
        boolean doc06018Exists = false;
        boolean doc07011VietnamExists = false;
        boolean doc03Exists = false;
        boolean doc04Exists = false;
        // These three counters feed the "more than one document" warnings ДТ.44.17 to ДТ.44.19. A
        // count of 2 or more triggers the warning, and a single document does not.
        int doc03011Count = 0;
        int doc02015Count = 0;
        int doc02024Count = 0;
        // Holds one key per distinct combination of code, number, date and payment code seen so
        // far, so that a later identical document is reported as a duplicate.
        Set<UKey> uniqueDocs = new HashSet<UKey>();
        Collection<Instance> docs = Util.getCollection(ware, "DTPresentedDocument");
        if (docs != null) {
            // Messages registered between beginSection and endSection are tied to the document at
            // the index set by setIndexForSection. For that reason the index must be set before
            // validatePresentedDocument runs for each document.
            beginSection("DTPresentedDocument", " Графа 44 - Представленный документ № ");
            for (Instance doc : docs) {
                // A missing sortIndex is logged and replaced by 0 so the section still gets an
                // index. Messages for such documents then all point at index 0.
                Short index = (Short) Util.get(doc, "sortIndex");
                if (index == null) {
                    LOG.error("Index in DTPresentedDocument is null");
                    index = (short) 0;
                }
                setIndexForSection("DTPresentedDocument", index);
                // Documents without a mode code skip both the flag collection and the duplicate
                // check, but they still reach validatePresentedDocument, which reports the missing
                // code.
                if (!IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code")) {
                    // The if-else chain sets at most one flag per document: the first matching
                    // code wins. For example, a document with code 10021 sets doc10021Exists and
                    // never reaches the 03011 counter.
                    if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03031"))
                        registrationExists = true;
                    else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10011"))
                        doc10011Exists = true;
                    else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10012"))
                        doc10012Exists = true;
                    else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10013"))
                        doc10013Exists = true;
                    else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10014"))
                        doc10014Exists = true;
                    else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10016"))
                        doc10016Exists = true;
                    else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021")) {
                        // Code 10021 also records two sub-flags, one for a filled
                        // temporaryImportDate and one for a filled PreferenciiDocID. The rules
                        // ДТ.44.15 and ДТ.44.16 need a 10021 document that has the relevant field
                        // filled, not just any 10021 document.
                        doc10021Exists = true;
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "temporaryImportDate"))
                            doc10021WithImportDateExists = true;
                        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code"))
                            doc10021WithPreferenciiDocIDExists = true;
                    }
                    else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10042"))
                        doc10042Exists = true;
                    else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "08011"))
                        doc08011Exists = true;
                    else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "08012"))
                        doc08012Exists = true;
                    else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "08013"))
                        doc08013Exists = true;
                    else if (!EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09011"))
                        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09018"))
                            doc09018Exists = true;
                        else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "06018"))
                            doc06018Exists = true;
                        else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011") && "Б/Н".equalsIgnoreCase((String) Util.get(doc, "prDocumentNumber")) &&
                                EqualsProcedures.isEquals(doc, "prDocumentDate", "29.05.2015") && EqualsProcedures.isEquals(doc, "customsPaymentModeCodeType.code", "2010"))
                            doc07011VietnamExists = true;
                        else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03011"))
                            doc03011Count++;
                        else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "02015"))
                            doc02015Count++;
                        else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "02024"))
                            doc02024Count++;

                    // The code is known to be non-empty here, because of the check above. The
                    // prefix flags are set independently of the chain, so a 03031 document both
                    // sets registrationExists and counts as a section 03 document.
                    String code = (String) Util.get(doc, "PrDocumentModeCode.code");
                    if (code.startsWith("03")) doc03Exists = true;
                    if (code.startsWith("04")) doc04Exists = true;
                    String number = (String) Util.get(doc, "prDocumentNumber");
                    Date date = (Date) Util.get(doc, "prDocumentDate");
                    String paymentCode = (String) Util.get(doc, "customsPaymentModeCodeType.code");
                    // The key combines the four values, any of which except the code may be null.
                    // Two documents count as duplicates when their keys match under UKey's
                    // equality. The first one is stored and each later match raises ДТ.44.2.
                    UKey key = new UKey(new Object[]{code, number, date, paymentCode});
                    if (uniqueDocs.contains(key)) {
                        // The message names the duplicated code and adds the number, date and
                        // payment code only when they are non-null. For example, code 09018 with
                        // number "123" and no date gives "…с кодом 09018, номером 123."
                        StringBuilder message = new StringBuilder();
                        message.append("Позиция содержит повторяющийся документ с кодом ").append(code);
                        if (number != null)
                            message.append(", номером ").append(number);
                        if (date != null)
                            message.append(", датой ").append(Format.c(date));
                        if (paymentCode != null)
                            message.append(", кодом вида платежа (льготы) ").append(paymentCode);
                        message.append(".");
                        registerWarning(message.toString(), "PrDocumentModeCode.code", "ДТ.44.2");
                    }
                    else
                        uniqueDocs.add(key);
                }

                // The per-document checks run for every document, including those with no mode
                // code, so field-level errors are reported even when the document is excluded from
                // the flags.
                validatePresentedDocument(params, type, decl, ware, doc, declarationDate);
            }
            endSection("DTPresentedDocument");
            // The ware-level rules run only when at least one document exists. A null or empty
            // collection has already been covered by the ДТ.44.1 warning and produces nothing
            // here.
            if (docs.size() > 0) {
                // The 09018 document is expected for procedure "ИМ" unless the declaration's
                // customs mode is 70 or 78.
                if (!doc09018Exists && EqualsProcedures.isEquals(decl, "customsProcedure", "ИМ") &&
                        !EqualsProcedures.isExistsAtLeastOneValue(decl, "CustomsMode.code", new String[] {"70", "78"}))
                    registerWarning("Графа 44. Не указан документ под кодом 09018 (Декларация таможенной стоимости).", "DTPresentedDocument.jump", "ДТ.44.3");
                // This is the flag stored by setRegistrationRequired earlier in validate. A true
                // value means the converted total is above the 3000 euro threshold.
                Boolean registrationRequired = (Boolean) params.get("registrationRequired");
                if (registrationRequired && !registrationExists)
                    registerWarning("Графа 44. Если общая стоимость товаров более 3000 ЕВРО, то для каждого товара должен быть указан \"Паспорт сделки\" (Регистрация сделки) (код 03031).", "DTPresentedDocument.jump", "ДТ.44.4");
                // Either 10016 or 10042 satisfies the mode-70 rule, so a ware that has only one of
                // them raises no error.
                if (!doc10016Exists && !doc10042Exists && EqualsProcedures.isEquals(decl, "CustomsMode.code", "70"))
                    registerError("Графа 44. До 17.01.2015 должен быть указан документ с кодом 10016 (Срок хранения товаров на таможенном складе (для Республики Беларусь и Республики Казахстан)) и срок хранения. С 18.01.2015 должен быть указан документ с кодом 10042 (Заявленный срок хранения товаров на таможенном складе) и срок хранения.", "DTPresentedDocument.jump", "ДТ.44.5");
                if (!doc10011Exists && EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "53"))
                    registerError("Графа 44. В случае процедуры временного ввоза для каждого товара должен быть указан срок временного ввоза (документ с кодом  10011).", "DTPresentedDocument.jump", "ДТ.44.7");
                // When no document code starts with 03 or 04, two alternative rules may demand
                // one. The second rule is tried only if the first did not already register an
                // error, so the ware gets at most one of ДТ.44.8 and ДТ.44.9.
                if (!doc03Exists && !doc04Exists) {
                    boolean errorExists = false;
                    if (!IsEmptyProcedures.isEmptyOrNull(ware, "MainCustomsModeCode.code")) {
                        String mainCustoms = (String) Util.get(ware, "MainCustomsModeCode.code");
                        int mc = 0;
                        try {
                            // Because && binds tighter than ||, the test reads (10..89 except 80)
                            // or 91 or 99. For example, "40" and "91" raise the error, while "05",
                            // "80" and "90" do not. A non-numeric mode code throws
                            // NumberFormatException and is silently skipped, leaving errorExists
                            // false.
                            mc = Integer.parseInt(mainCustoms);
                            if (mc > 9 && mc < 90 && mc != 80 || mc == 91 || mc == 99) {
                                errorExists = true;
                                registerError("Графа 44 - Должен быть указан документ из 3 или 4 раздела(первые 2 цифры 03 или 04).", "DTPresentedDocument.jump", "ДТ.44.8");
                            }
                        }
                        catch (NumberFormatException e) {}
                    }

                    if (!errorExists) {
                        String[] values = new String[] {"23", "51", "53", "91"};
                        // The fallback fires when the preceding mode is one of 23, 51, 53 or 91,
                        // or when the preceding mode is 21 together with transfer feature 133.
                        if (EqualsProcedures.isExistsAtLeastOneValue(ware, "PrecedingCustomsModeCode.code", values) ||
                                EqualsProcedures.isEquals(ware, "PrecedingCustomsModeCode.code", "21") &&
                                        EqualsProcedures.isEquals(ware, "WareTransferFeature.code", "133")) {
                            errorExists = true;
                            registerError("Графа 44 - Должен быть указан документ из 3 или 4 раздела(первые 2 цифры 03 или 04).", "DTPresentedDocument.jump", "ДТ.44.9");
                        }
                    }
                }
                // A 10014 document is required in any of three cases: main mode 21; preceding mode
                // 21 with transfer feature 133; or main mode 40 with preceding mode 21.
                if (!doc10014Exists && (EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "21") ||
                        EqualsProcedures.isEquals(ware, "PrecedingCustomsModeCode.code", "21") &&
                        EqualsProcedures.isEquals(ware, "WareTransferFeature.code", "133") ||
                        EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "40") &&
                        EqualsProcedures.isEquals(ware, "PrecedingCustomsModeCode.code", "21")))
                    registerError("Графа 44 - В случае процедуры переработки вне таможенной территории должен быть указан документ с кодом  10014 (Стоимость операций переработки товаров, помещенных под таможенную процедуру переработки товаров вне таможенной территории, для их помещения под таможенную процедуру выпуска для внутреннего потребления).", "DTPresentedDocument.jump", "ДТ.44.10");
                if (!doc10012Exists && EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "23"))
                    registerError("Графа 44 - В случае процедуры временного вывоза для каждого товара должен быть указан срок временного вывоза (документ с кодом  10012).", "DTPresentedDocument.jump", "ДТ.44.11");
                // For main mode 21, or preceding 21 with feature 133, either a 10013 or an 08012
                // document satisfies the rule.
                if (!doc10013Exists && !doc08012Exists && (EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "21")  ||
                        EqualsProcedures.isEquals(ware, "PrecedingCustomsModeCode.code", "21") &&
                                EqualsProcedures.isEquals(ware, "WareTransferFeature.code", "133")))
                    registerError("Графа 44 - В случае процедуры переработки вне таможенной территории для каждого товара должен быть указан срок переработки (документ с кодом 10013) или документ об условиях переработки (документ с кодом  08012).", "DTPresentedDocument.jump", "ДТ.44.12");
                if (!doc08011Exists && EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "51"))
                    registerError("Графа 44 - В случае процедуры переработки на таможенной территории для каждого товара должен быть указан срок переработки (документ с кодом  08011).", "DTPresentedDocument.jump", "ДТ.44.13");
                if (!doc08013Exists && EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "91"))
                    registerError("Графа 44 - В случае процедуры переработки для внутреннего потребления для каждого товара должен быть указан срок переработки (документ с кодом  08013).", "DTPresentedDocument.jump", "ДТ.44.14");
                // Both mode-70 rules depend on the 10021 sub-flags. A missing placement date is
                // only a warning (ДТ.44.15), while a missing PreferenciiDocID is an error
                // (ДТ.44.16).
                if (!doc10021WithImportDateExists && EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "70"))
                    registerWarning("Графа 44 - В случае процедуры таможенного склада для каждого товара должен быть указан срок размещения  (документ с кодом  10021).", "DTPresentedDocument.jump", "ДТ.44.15");
                if (!doc10021WithPreferenciiDocIDExists && EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "70"))
                    registerError("Графа 44 - В случае процедуры таможенного склада для каждого товара должен быть указан номер включения в реестр владельцев там. складов или рег. номер зоны там. контроля и соответствующий код доп. информации о документе (документ с кодом 10021).", "DTPresentedDocument.jump", "ДТ.44.16");
                if (doc03011Count > 1)
                    registerWarning("Графа 44 - Указано несколько документов с кодом 03011.", "DTPresentedDocument.jump", "ДТ.44.17");
                if (doc02015Count > 1)
                    registerWarning("Графа 44 - Указано несколько документов с кодом 02015.", "DTPresentedDocument.jump", "ДТ.44.18");
                if (doc02024Count > 1)
                    registerWarning("Графа 44 - Указано несколько документов с кодом 02024.", "DTPresentedDocument.jump", "ДТ.44.19");
                // The same "ВТ" preference value in privilege2 triggers two independent
                // requirements: an 06018 document, and a 07011 document matching the full set of
                // conditions checked in the loop.
                if (!doc06018Exists && "ВТ".equals(Util.get(ware, "privilege2.code"))) {
                    registerError("Графа 44 - В случае преференции по пошлине \"ВТ\" должен быть указан документ под кодом 06018 (сертификат страны товаров по форме EAW).", "DTPresentedDocument.jump", "ДТ.44.20");
                }
                if (!doc07011VietnamExists && "ВТ".equals(Util.get(ware, "privilege2.code"))) {
                    registerError("Графа 44 - В случае преференции по пошлине \"ВТ\" для кода вида платежа 2010 должен быть указан документ под кодом 07011 - СОГЛАШЕНИЕ Б/Н ОТ 29.05.2015", "DTPresentedDocument.jump", "ДТ.44.21");
                }
                // This combined rule needs all of the following together: main mode 40, preceding
                // mode 78, transfer feature 115 or 116, privileges ОО/ОО/-, and privilege4 one of
                // НИ, ТЗ or НУ. Only then is a missing 10021 document of any kind reported.
                if ("40".equals(Util.get(ware, "MainCustomsModeCode.code")) &&
                        "78".equals(Util.get(ware, "PrecedingCustomsModeCode.code")) &&
                        ("115".equals(Util.get(ware, "WareTransferFeature.code")) || "116".equals(Util.get(ware, "WareTransferFeature.code"))) &&
                        "ОО".equals(Util.get(ware, "privilege1.code")) &&
                        "ОО".equals(Util.get(ware, "privilege2.code")) &&
                        "-".equals(Util.get(ware, "privilege3.code")) &&
                        ("НИ".equals(Util.get(ware, "privilege4.code")) || "ТЗ".equals(Util.get(ware, "privilege4.code")) || "НУ".equals(Util.get(ware, "privilege4.code"))) &&
                        (!doc10021Exists)) {
                    // The ware index appears only in the message text. A null index is logged and
                    // shown as 0.
                    Short index = (Short) Util.get(ware, "wareIndex");
                    if (index == null) {
                        LOG.warn("Index in DTWare is null");
                        index = (short) 0;
                    }
                    registerError("Графа 44 – Отсутствует документ 10021 в товаре № " + index.toString(), "DTPresentedDocument.jump", "ДТ.44.22");
                }
            }
        }
    }

    /**
     * Метод контроля документа в блоке "Представленные документы"
     *
     * @param params
     * @param type
     * @param decl
     * @param ware
     * @param doc
     * @param declarationDate
     */
    private void validatePresentedDocument(Map<String, Object> params, Type type, Instance decl, Instance ware, Instance doc, Date declarationDate) {
        // The classifier check on the mode code runs only when the required-field check passes, so
        // an empty code gives one error instead of two.
        if (validateRequiredField(doc, "", "ДТ.44-Д.1", "PrDocumentModeCode.code"))
            validateClassifierCodeField(params, type, declarationDate, doc, "", "ДТ.44-Д.2", "PrDocumentModeCode");
        // Only the values 0 to 3 are accepted. Values 2 and 3 also make the two fields checked
        // next mandatory.
        if (validateRequiredField(doc, "", "", "providingIndicationMark")) {
            if (!EqualsProcedures.isExistsAtLeastOneValue(doc, "providingIndicationMark", new String[]{"0", "1", "2", "3"}))
                registerError("Поле \"Признак представления документа\" содержит некорректное значение.", "providingIndicationMark", "ДТ.44-Д.3");
        }

        if (EqualsProcedures.isEquals(doc, "providingIndicationMark", "2") &&
                IsEmptyProcedures.isEmptyOrNull(doc, "custDocRegNumber"))
            registerError("Поле \"Регистрационный номер таможенного документа\" должно быть заполнено, т.к. поле \"Признак представления документа\" содержит код \"2\".", "custDocRegNumber", "ДТ.44-Д.4");
        if (EqualsProcedures.isEquals(doc, "providingIndicationMark", "3") &&
                IsEmptyProcedures.isEmptyOrNull(doc, "presentingLackingDate"))
            registerError("Поле \"Дата представления недостающего документа\" должно быть заполнено, т.к. поле \"Признак представления документа\" содержит  код \"3\".", "presentingLackingDate", "ДТ.44-Д.5");

        // A lacking-document date earlier than the declaration date is an error. The same day
        // passes, because before() is false for equal times.
        if (!IsEmptyProcedures.isEmptyOrNull(doc, "presentingLackingDate") && declarationDate != null) {
            Date presentingLackingDate = (Date) Util.get(doc, "presentingLackingDate");
            if (presentingLackingDate.before(declarationDate))
                registerError("Дата представления недостающего документа (" + Format.c(presentingLackingDate, "dd.MM.yyyy") +
                        ") должна быть больше либо равна даты заполнения декларации (" + Format.c(declarationDate, "dd.MM.yyyy") + ").", "presentingLackingDate", "ДТ.44-Д.6");
        }

        if (!IsEmptyProcedures.isEmptyOrNull(doc, "custDocRegNumberDate") &&
                IsEmptyProcedures.isEmptyOrNull(doc, "custDocRegNumber"))
            registerError("Поле \"Регистрационный номер таможенного документа\" должно быть заполнено, т.к. заполнено поле \"Дата таможенного документа\".", "custDocRegNumber", "ДТ.44-Д.4");

        // A registration number without its date is accepted only if the date can be recovered
        // from the number itself. validateCustDocRegNumberDate checks this from the number's
        // length and digits.
        if (!IsEmptyProcedures.isEmptyOrNull(doc, "custDocRegNumber") &&
                IsEmptyProcedures.isEmptyOrNull(doc, "custDocRegNumberDate")) {
            if (!validateCustDocRegNumberDate(doc)) {
                registerError("Не заполнена и не может быть сформирована автоматически дата предшествующего таможенного документа, к которому был приложен представляемый документ.", "custDocRegNumberDate", "ДТ.44-Д.4");
            }
        }
        // The field-group checks run in a fixed order, and none of them depends on another's
        // result. Each one registers its own messages against the current section index.
        validateDocumentName(doc);
        validateDocumentNumber(params, type, doc, declarationDate);
        validateDocumentDate(params, type, ware, doc, declarationDate);
        validateTemporaryImport(params, type, decl, ware, doc, declarationDate);

        // The classifier check on the simplified code runs only when the code is filled. Its
        // result also gates the warning, so an invalid code gets the classifier error only and not
        // the ДТ.44-Д.8 warning.
        if (!IsEmptyProcedures.isEmptyOrNull(doc, "specialSimplifiedCode.code") &&
                (validateClassifierCodeField(params, type, declarationDate, doc, "", "ДТ.44-Д.7", "specialSimplifiedCode") &&
                        EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09011") && !EqualsProcedures.isEquals(doc, "specialSimplifiedCode.code", "B") &&
                        EqualsProcedures.isEquals(decl, "DeclarationKind.code", "ВДТ") && EqualsProcedures.isEquals(ware, "MainCustomsModeCode.code", "40")))
            registerWarning("Для УЭО для документа под кодом 09011 в поле \"Код вида упрощений\" должен быть указан символ \"В\".", "specialSimplifiedCode.code", "ДТ.44-Д.8");

        if (EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"06011", "06013"}) &&
                IsEmptyProcedures.isEmptyOrNull(doc, "countryCode.alpha2"))
            registerError("Для документа с кодом " + Util.get(doc, "PrDocumentModeCode.code") + " поле \" Буквенный код страны (сертификат происхождения)\" должно быть заполнено.", "countryCode.alpha2", "ДТ.44-Д.9");

        // The country fields are validated for every document, whatever its code. The mandatory
        // rule for 06011 and 06013 is handled separately just above.
        validateCountryFields(params, type, declarationDate, doc, "", "ДТ.44-Д.10", "countryCode");

        if (EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"07011", "07021", "07022"}) &&
                IsEmptyProcedures.isEmptyOrNull(doc, "customsPaymentModeCodeType.code"))
            registerError("Для документа с кодом " + Util.get(doc, "PrDocumentModeCode.code") + " поле \"Код вида таможенного платежа\" должно быть заполнено.", "customsPaymentModeCodeType.code", "ДТ.44-Д.11");

        if (!IsEmptyProcedures.isEmptyOrNull(doc, "customsPaymentModeCodeType.code"))
            validateClassifierCodeField(params, type, declarationDate, doc, "", "ДТ.44-Д.12", "customsPaymentModeCodeType");

        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "05013") &&
                !EqualsProcedures.isEquals(doc, "customsOffice.code", "02000"))
            registerError("Для документа с кодом " + Util.get(doc, "PrDocumentModeCode.code") + " поле \"Код таможенного органа\" должно быть заполнено и содержать значение \"02000\".", "customsOffice.code", "ДТ.44-Д.13");

        if (EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"05012", "05014"}) &&
                IsEmptyProcedures.isEmptyOrNull(doc, "customsOffice.code"))
            registerError("Для документа с кодом " + Util.get(doc, "PrDocumentModeCode.code") + " поле \"Код таможенного органа\" должно быть заполнено.", "customsOffice.code", "ДТ.44-Д.14");

        // The customs office code is checked against its classifier for every document, after the
        // code-specific rules above have already demanded it for 05012, 05013 and 05014.
        validateClassifierCodeField(params, type, declarationDate, doc, "", "ДТ.44-Д.15", "customsOffice");

        validateCountryFields(params, type, declarationDate, doc, "", "ДТ.44-Д.16", "prefCountryCode");
        String correctionKind = (String) Util.get(decl, "CorrectionKind");
        Date docDateOff = (Date) Util.get(doc, "prDocumentDateOff");
        // The expiry check is skipped for the correction kinds ПВ and ПД. Otherwise a document
        // that expires before the declaration date gives a warning, while expiry on the same day
        // passes.
        if ((correctionKind == null || (!"ПВ".equals(correctionKind) && !"ПД".equals(correctionKind))) &&
                declarationDate != null && docDateOff != null && docDateOff.before(declarationDate))
            registerWarning("Дата декларации должна быть меньше, чем дата окончания действия документа.", "prDocumentDateOff", "ДТ.44-Д.17");
        Date docDateOn = (Date) Util.get(doc, "prDocumentDateOn");
        if (docDateOn != null && docDateOff != null && docDateOff.before(docDateOn))
            registerError("Дата начала действия документа должна быть меньше, чем дата окончания действия документа.", "prDocumentDateOn", "ДТ.44-Д.18");

        validatePreferenciiDocID(params, type, doc);

        // The ware-level conditions here repeat those of rule ДТ.44.22 without the transfer
        // feature. They are tested for each 10021 document, and the feature then selects which set
        // of PreferenciiDocID codes is allowed.
        if ("40".equals(Util.get(ware, "MainCustomsModeCode.code")) &&
                "78".equals(Util.get(ware, "PrecedingCustomsModeCode.code")) &&
                "ОО".equals(Util.get(ware, "privilege1.code")) &&
                "ОО".equals(Util.get(ware, "privilege2.code")) &&
                "-".equals(Util.get(ware, "privilege3.code")) &&
                ("НИ".equals(Util.get(ware, "privilege4.code")) || "ТЗ".equals(Util.get(ware, "privilege4.code")) || "НУ".equals(Util.get(ware, "privilege4.code"))) &&
                EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021")) {

            // For feature 115 the code must be one of 301, 302, 303, 304 or 309; for feature 116
            // it must be 000. The two checks share the message and rule id ДТ.44-Д19.
            if (!EqualsProcedures.isExistsAtLeastOneValue(doc, "PreferenciiDocID.code", new String[]{"301", "302", "303", "304", "309"}))
                if ("115".equals(Util.get(ware, "WareTransferFeature.code")))
                    registerError("Поле «Код дополнительной информации о документах» должно соответствовать классификатору", "PreferenciiDocID.code", "ДТ.44-Д19");

            if (!EqualsProcedures.isExistsAtLeastOneValue(doc, "PreferenciiDocID.code", new String[]{"000"}))
                if ("116".equals(Util.get(ware, "WareTransferFeature.code")))
                    registerError("Поле «Код дополнительной информации о документах» должно соответствовать классификатору", "PreferenciiDocID.code", "ДТ.44-Д19");
        }
        // The additional sign "С" on the ware conflicts with any document whose code starts with
        // "01". Each such document raises the error once.
        String sign = (String) Util.get(ware, "additionalSign");
        String code = (String) Util.get(doc, "PrDocumentModeCode.code");
        if (sign != null && code != null && sign.equals("С") && code.startsWith("01"))
            registerError("В графе «Код товара (№33)» ошибочно указано, что товар свободен от применения запретов и ограничений, т.к. в графе «Дополнительная информация/Представленные документы (№44)» указан документ о соблюдении запретов и ограничений.", "PrDocumentModeCode.code", "ДТ.44-Д20");
    }


    /**
     * Проверяет, что дату таможенного документа можно получить
     * из его регистрационного номера.
     *
     * @param doc - документ раздела "Представленные документы"
     * @return boolean
     */
    private boolean validateCustDocRegNumberDate(Instance doc) {
        // Only lengths 18, 20 and 21 are considered. extractFormattedDate handles exactly those
        // lengths, so it never returns null here, and any other length means the date cannot be
        // derived.
        String fulls = (String) Util.get(doc, "custDocRegNumber");
        if (fulls != null && (fulls.length() == 18 || fulls.length() == 20 || fulls.length() == 21)) {
            if (parseDate(extractFormattedDate(fulls), "yyyy-MM-dd") != null)
                return true;
            else
                return false;

        }
        return false;
    }


    /**
     * parseDate(String date, String datePattern)
     * Метод для перевода даты в указанном формате в класс Date
     *
     * @param dateStr
     * @param datePattern
     * @return Date
     */
    private Date parseDate(String dateStr, String datePattern) {
        // A new SimpleDateFormat is built on each call, since instances of that class are not
        // thread-safe. Any parse failure, including a null input, is caught and turned into null.
        DateFormat f = new SimpleDateFormat(datePattern);
        try {
            return f.parse(dateStr);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Метод для форматированных данных даты из строки "fulls"
     *
     * @param fulls строка, содержащаяся регистрационный номер документа
     * @return String
     */
    public static String extractFormattedDate(String fulls) {
        // For lengths 20 and 21, characters 6–7 are read as the day, 8–9 as the month and 10–11 as
        // a two-digit year after "20". For example, "100000150321/1234567" gives "2021-03-15".
        if (fulls.length() == 20 || fulls.length() == 21)
            return "20" + fulls.substring(10, 12) + "-" + fulls.substring(8, 10) + "-" + fulls.substring(6, 8);
        else if (fulls.length() == 18) {
            // For length 18 the year is the single character at position 10: "0" becomes 2010, and
            // any other digit d becomes 200d. For example, "10000015030/123456" gives
            // "2010-03-15", and position 10 equal to "7" would give 2007.
            if ("0".equals(fulls.substring(10, 11)))
                return "201" + fulls.substring(10, 11) + "-" + fulls.substring(8, 10) + "-" + fulls.substring(6, 8);
            else
                return "200" + fulls.substring(10, 11) + "-" + fulls.substring(8, 10) + "-" + fulls.substring(6, 8);
        }
        else
            return null;

    }

    /**
     * Контроль поля "Наименование документа"
     *
     * @param doc документ
     */
    private void validateDocumentName(Instance doc) {
        // A missing name is a warning only for 07011 and 07012, and an error for every other code
        // starting with 07.
        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code")) {
            String docCode = (String) Util.get(doc, "PrDocumentModeCode.code");
            if (docCode.startsWith("07") && IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentName")) {
                if ("07011".equals(docCode) || "07012".equals(docCode))
                    registerWarning("Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " поле \"Наименование документа\" должно быть заполнено.", "prDocumentName", "ДТ.44-ИД.1");
                else
                    registerError("Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " поле \"Наименование документа\" должно быть заполнено.", "prDocumentName", "ДТ.44-ИД.2");
            }
        }
        // Code 07012 always gets this informational notice, whether or not the name is filled.
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07012"))
            registerInfo("Обратите внимание. Для кода вида документа 07012 поле \"Наименование документа\" должно содержать наименование уполномоченного органа, выдавшего документ", "prDocumentName", "ДТ.44-ИД.3");

        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10014") &&
                IsEmptyProcedures.isEmptyOrNull(doc, "processingGoodsCost"))
            registerError("Для кода вида документа 10014 должно быть заполнено поле \"Стоимость операций по переработке\".", "processingGoodsCost", "ДТ.44-ИД.4");
    }

    /**
     * Контроль поля "Номер документа"
     *
     * @param params
     * @param type
     * @param doc
     * @param declarationDate
     */
    private void validateDocumentNumber(Map<String, Object> params, Type type, Instance doc, Date declarationDate) {
        // Номер обязателен для всех кодов, кроме начинающихся на 10
        if (!EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "10"))
            validateRequiredFields(doc, "", "ДТ.44-НД.1", "prDocumentNumber");
        // For 10021 a missing number or date is only a warning. The number itself is not mandatory
        // for codes starting with 10.
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021")) {
            if (IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber"))
                registerWarning("Поле \"Номер документа\" не заполнено. ", "prDocumentNumber", "ДТ.44-НД.17");
            if (IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate"))
                registerWarning("Поле \"Дата документа\" не заполнено. ", "prDocumentDate", "ДТ.44-НД.18");
        }

        // All structure checks below need a number, so an empty number stops the method here. The
        // ДТ.44-НД.1 error above has already covered the required case.
        if (IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber"))
            return;

        String number = (String) Util.get(doc, "prDocumentNumber");

        // The literal number "РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ" is accepted for 03031 and skips the
        // structure check.
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03031") &&
                !EqualsProcedures.isEquals(doc, "prDocumentNumber", "РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ"))
            validateFieldStructure(params, doc, "", "ДТ.44-НД.2", "prDocumentNumber", "yyFromDeclDate", "mmSimple", "ddSimple", "/", "number6", "/", "number5");

        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09013"))
            validateFieldStructure(params, doc, "", "ДТ.44-НД.3", "prDocumentNumber", "pto8OnDocDate", "/", "dd", "mm", "yy", "/", "digits7");

        // A BY-prefixed 01191 number may follow either of two layouts, and a warning is raised
        // only when both fail. If both fail at position 14, the message lists both expected
        // values. Otherwise it reports the error of the pattern that matched further.
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "01191") && number.trim().startsWith("BY")) {
            StructureError error1 = StructureProcedures.checkStructure(params, doc, "prDocumentNumber", "BY", "/", "112", " ", "digit", "digit", ".", "digit", "digit", ".", " ", "digit", "digit", "digit", " ", "digit", "digit", "digit", "digit", "digit");
            StructureError error2 = StructureProcedures.checkStructure(params, doc, "prDocumentNumber", "BY", "/", "112", " ", "digit", "digit", ".", "digit", "digit", ".", " ", "anyT", "anyP", "digit", "digit", "digit", " ", "digit", "digit", "digit", " ", "digit", "digit", "digit", "digit", "digit");
            if (error1 != null && error2 != null) {
                if (error1.getIndex() == error2.getIndex() && error1.getIndex() == 14)
                    registerWarning(StructureProcedures.getBeginning(error1.getIndex()) + error1.getExpected() + " или " + error2.getExpected() +".", "prDocumentNumber", "ДТ.44-НД.4");
                else
                    registerWarning(error1.getIndex() >= error2.getIndex() ? error1.getError() : error2.getError(), "prDocumentNumber", "ДТ.44-НД.5");
            }
        }

        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09019")) {
            // For numbers starting with 05536 or 05540, two further layouts with "Р" or "Л" are
            // tried, and the message comes from whichever error got furthest, with special
            // combined messages when the failures share position 6 or 7. If either alternative
            // matches, message stays null and nothing is reported. Numbers with any other prefix
            // report the first pattern's error directly.
            StructureError error = StructureProcedures.checkStructure(params, doc, "prDocumentNumber", "pto5", "/", "dd", "mm", "y", "9", "number6");
            if (error != null) {
                String message = null;
                if (number.startsWith("05536") || number.startsWith("05540")) {
                    StructureError error1 = StructureProcedures.checkStructure(params, doc, "prDocumentNumber", "pto5", "/", "y", "Р", "digits6");
                    StructureError error2 = StructureProcedures.checkStructure(params, doc, "prDocumentNumber", "pto5", "/", "y", "Л", "digits6");
                    if (error1 != null && error2 != null) {
                        if (error.getIndex() > error1.getIndex())
                            message = error.getError();
                        else if (error1.getIndex() == error.getIndex() && error.getIndex() == 6)
                            message = StructureProcedures.getBeginning(error.getIndex()) + error.getExpected() + " или " + error1.getExpected() + ".";
                        else if (error1.getIndex() == error2.getIndex() && error1.getIndex() == 7)
                            message = StructureProcedures.getBeginning(error1.getIndex()) + error1.getExpected() + " или " + error2.getExpected()+ ".";
                        else
                            message = error1.getIndex() >= error2.getIndex() ? error1.getError() : error2.getError();
                    }
                }
                else
                    message = error.getError();

                if (message != null)
                    registerError(message, "prDocumentNumber", "ДТ.44-НД.6");
            }
        }

        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09025"))
            validateFieldStructure(params, doc, "", "ДТ.44-НД.7", "prDocumentNumber", "pto5", "/", "y", "8", "number6");
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "09026"))
            validateFieldStructure(params, doc, "", "ДТ.44-НД.8", "prDocumentNumber", "pto5", "/", "y", "69", "number6");
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "01012"))
            validateFieldStructure(params, doc, "", "ДТ.44-НД.9", "prDocumentNumber", "number3", "countryTS", "yy", "2", "1", "8", "number6");
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "01013"))
            validateFieldStructure(params, doc, "", "ДТ.44-НД.10", "prDocumentNumber", "number3", "countryTS", "yy", "printCode", "number6");
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "01014"))
            validateFieldStructure(params, doc, "", "ДТ.44-НД.11", "prDocumentNumber", "number3", "countryTS", "yy", "0", "4", "0", "number6");
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "01015"))
            validateFieldStructure(params, doc, "", "ДТ.44-НД.12", "prDocumentNumber", "number3", "countryTS", "yy", "1", "4", "0", "number6");
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "01016"))
            validateFieldStructure(params, doc, "", "ДТ.44-НД.13", "prDocumentNumber", "number3", "countryTS", "yy", "3", "3", "3", "number6");

        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "05013"))
            validateFieldStructure(params, doc, "", "ДТ.44-НД.14", "prDocumentNumber", "countryTS", "/", "02000", "/", "yy", "/", "number4");

        // These three codes must start with one of the office codes derived from the ware
        // locations in column 30. The check is skipped when no office code could be derived.
        if (EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[] {"09019", "09026", "09025"})) {
            //Кроссконтроль с графой 30
            Collection<String> goodsLocationOfficeCodes = (Collection<String>) params.get("wareLocationOfficeCodes");
            if (goodsLocationOfficeCodes != null && !goodsLocationOfficeCodes.isEmpty()) {
                boolean containsOfficeCode = false;
                for (String officeCode : goodsLocationOfficeCodes) {
                    if (number.startsWith(officeCode)) {
                        containsOfficeCode = true;
                        break;
                    }
                }
                if (!containsOfficeCode)
                    registerWarning("Для документа с кодом " + Util.get(doc, "PrDocumentModeCode.code") + " поле \"Номер документа\" должно содержать код ПТО " +
                            goodsLocationOfficeCodes.toString() + ", к которому относится номер ЗТК, указанной в графе 30.", "prDocumentNumber", "ДТ.44-НД.15");
            }
        }
    }


    /**
     * Контроль поля "Дата"
     *
     * @param params
     * @param type
     * @param ware
     * @param doc
     * @param declarationDate
     */
    private void validateDocumentDate(Map<String, Object> params, Type type, Instance ware, Instance doc, Date declarationDate) {
        // The date is required for all coded documents except 01092, 03031, 02024 and 02025 and
        // codes starting with 08 or 10.
        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code") &&
                !EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[] {"01092", "03031", "02024", "02025"}) &&
                !EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "08") && !EqualsProcedures.startsWith(doc, "PrDocumentModeCode.code", "10"))
            if (IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate"))
                registerError("Для кода документа " + Util.get(doc, "PrDocumentModeCode.code") + " поле \"Дата\" должно быть заполнено.", "prDocumentDate", "ДТ.44-ДД.1");

        // For 10017 and 10018 the date must equal the declaration date exactly. Date.equals
        // compares milliseconds, so a different time of day also counts as a mismatch.
        if ((EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10017") ||
                EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10018")) &&
                !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate") &&
                declarationDate != null &&
                !declarationDate.equals(Util.get(doc, "prDocumentDate")))
            registerWarning("Поле \"Дата документа\" не совпадает с датой составления ДТ. ", "prDocumentDate", "ДТ.44-ДД.6");

        Date prDocumentDate = (Date) Util.get(doc,"prDocumentDate");

        if(prDocumentDate == null)
            return;

        // A document dated after the declaration is an error, and a gap of more than 5 years
        // between the two dates is a warning. Both checks are skipped when the declaration date is
        // unknown.
        if (declarationDate != null) {
            if (declarationDate.before(prDocumentDate))
                registerError("Дата выдачи документа (" + Format.c(prDocumentDate, "dd.MM.yyyy") + ") должна быть меньше даты заполнения декларации (" + Format.c(declarationDate, "dd.MM.yyyy") + ").","prDocumentDate", "ДТ.44-ДД.3" );
            if (DatesProcedures.getYearsCountBetweenTwoDates(declarationDate, prDocumentDate) > 5)
            registerWarning("Разность между датой выдачи документа и датой заполнения декларации более 5 лет.", "prDocumentDate", "ДТ.44-ДД.4");
        }

        // Each 03012 document is compared with every dated 03011 document in the same ware, and
        // one error is raised for each 03011 that is later than it.
        if (EqualsProcedures.isEquals(doc,"PrDocumentModeCode.code","03012") && !IsEmptyProcedures.isEmptyOrNull(doc,"prDocumentDate")) {
            Collection<Instance> docs = Util.getCollection(ware, "DTPresentedDocument");
            for (Instance ins : docs) {
                if(!IsEmptyProcedures.isEmptyOrNull(ins,"prDocumentDate") && EqualsProcedures.isEquals(ins,"PrDocumentModeCode.code","03011")) {
                    Date date03011 = (Date) Util.get(ins, "prDocumentDate");
                    Date date03012 = (Date) Util.get(doc, "prDocumentDate");

                    if(date03012.before(date03011))
                        registerError("Для кода документа 03012 дата документа (" + Format.c(date03012,"dd.MM.yyyy") +") должна быть больше даты документа с кодом 03011 (" + Format.c(date03011,"dd.MM.yyyy") + ").","prDocumentDate","ДТ.44-ДД.5");
                }
            }
        }
    }

    /**
     * Контроль раздела "Временный ввоз"
     *
     * @param params
     * @param type
     * @param decl
     * @param ware
     * @param doc
     * @param declarationDate
     */

    private void validateTemporaryImport(Map<String, Object> params, Type type, Instance decl, Instance ware, Instance doc, Date declarationDate) {
        // temporaryImportCode is read as an Integer, and the ДТ.44-ВВ.3 rule accepts only 1 or 2.
        Integer temporaryImportCode = (Integer) Util.get(doc, "temporaryImportCode");
        Date temporaryImportDate = (Date) Util.get(doc, "temporaryImportDate");
        // For 10011 with both dateC and a term date, a term of a year or more between the two
        // dates requires code 2, and a shorter term requires code 1. The opposite code is an
        // error, and other codes are left to the ДТ.44-ВВ.3 check.
        if (!IsEmptyProcedures.isEmptyOrNull(decl, "dateC") &&
                EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10011") && temporaryImportDate != null) {
            Date dateC = (Date) Util.get(decl, "dateC");
            if (DatesProcedures.getYearsCountBetweenTwoDates(temporaryImportDate, dateC) >= 1L) {
                if (EqualsProcedures.isEquals(doc, "temporaryImportCode", "1"))
                    registerError("Код срока временного ввоза (вывоза/переработки) должен быть равен 2 (год и больше), так как дата выпуска ДТ = " + Format.c(dateC) + " заявляемый срок временного ввоза = " + Format.c(temporaryImportDate), "temporaryImportCode", "ДТ.44-ВВ.1");
            } else if (EqualsProcedures.isEquals(doc, "temporaryImportCode", "2"))
                registerError("Код срока временного ввоза (вывоза/переработки) должен быть равен 1 (менее года), так как дата выпуска ДТ " + Format.c(dateC) + " заявляемый срок временного ввоза = " + Format.c(temporaryImportDate), "temporaryImportCode", "ДТ.44-ВВ.2");
        }
        if (EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"10011", "10012"}) &&
                (temporaryImportCode == null || (temporaryImportCode != 1 && temporaryImportCode != 2)))
            registerError("В случае процедуры временного ввоза/вывоза код срока временного ввоза/вывоза должен быть заполнен и принимать значение равное 1 или 2.", "temporaryImportCode", "ДТ.44-ВВ.3");
        // The term date is mandatory for the temporary import and export codes 10011 and 10012,
        // for the processing codes 08011 to 08013, and for 10013.
        if (EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"10011", "10012", "10013", "08011", "08012", "08013"}) &&
                temporaryImportDate == null)
            registerError("В случае процедуры временного ввоза/вывоза, переработки, таможенного склада поле \"Срок\" должно быть заполнено.", "temporaryImportDate", "ДТ.44-ВВ.4");
        if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "10021") && EqualsProcedures.isEquals(doc,"prDocumentNumber","СРОК РЕАЛИЗАЦИИ ИНВЕСТИЦИОННОГО ПРОЕКТА") && temporaryImportDate == null)
            registerError("Для документа с кодом 10021 поле \"Срок реализации инвестиционного проекта\" должно быть заполнено.", "temporaryImportDate", "ДТ.44-ВВ.5");
        // A term date before the declaration date is an error for any document code. This reuses
        // the rule id ДТ.44-ВВ.5.
        if (declarationDate != null && temporaryImportDate != null && temporaryImportDate.before(declarationDate))
            registerError("Дата декларации должна быть меньше, чем срок временного ввоза/вывоза, переработки, хранения.", "temporaryImportDate", "ДТ.44-ВВ.5");
    }

    /**
     * Контроль поля "Код дополнительной информации о документах"
     *
     * @param params
     * @param type
     * @param doc
     */
    private void validatePreferenciiDocID(Map<String, Object> params, Type type, Instance doc) {
        if (EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"07011", "07012"}) &&
                IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code"))
            registerWarning("Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") +
                    " не заполнено поле \"Код дополнительной информации о документах\"", "PreferenciiDocID.code", "ДТ.44-ПД.1");
        // The sub-element checks in the else branch run only when PreferenciiDocID is filled and
        // accepted by the additional-info classifier for the document's mode code. An invalid code
        // gives only ДТ.44-ПД.2.
        if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code") &&
                !ClassifierProcedures.isValidCodeInDocAdditionalInfoClassifier(params, doc, type, "PrDocumentModeCode.code", "PreferenciiDocID.code"))
            registerError("Поле \"Код дополнительной информации о документах\" должно соответствовать классификатору.", "PreferenciiDocID.code", "ДТ.44-ПД.2");
        else if (!IsEmptyProcedures.isEmptyOrNull(doc, "PreferenciiDocID.code")) {
            // For 07011, elements 4 and 5 need at least two characters. For 07012 and 10021 they
            // must be exactly "00", and for 07011, 07012 and 10021 element 6 must be "0".
            if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "07011") && (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId1") || ((String) Util.get(doc, "prefDocId1")).length() < 2))
                registerError("Для кода вида документа 07011 в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 4,5\" должно быть заполнено и содержать значение \"00\" или номер пункта перечня товаров, временно ввозимых с полным условным освобождением от уплаты таможенных пошлин, налогов.", "prefDocId1", "ДТ.44-ПД.4");
            if (EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"07012", "10021"}) &&
                    (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId1") || !EqualsProcedures.isEquals(doc, "prefDocId1", "00")))
                registerError("Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элементы 4,5\" должно быть заполнено и содержать значение \"00\".", "prefDocId1", "ДТ.44-ПД.5");
            if (EqualsProcedures.isExistsAtLeastOneValue(doc, "PrDocumentModeCode.code", new String[]{"07011", "07012", "10021"}) &&
                    (IsEmptyProcedures.isEmptyOrNull(doc, "prefDocId") || !EqualsProcedures.isEquals(doc, "prefDocId", "0")))
                registerError("Для кода вида документа " + Util.get(doc, "PrDocumentModeCode.code") + " в разделе \"Дополнительная информация о документах, необходимых для декларирования товаров\" поле \"Элемент 6\" должно быть заполнено и содержать значение \"0\".", "prefDocId", "ДТ.44-ПД.6");
        }
    }

    /**
     * Подготавливает коды ПТО, к которым относятся номера ЗТК, указанные в местах нахождения товаров (графа 30)
     *
     * @param params - контекст контроля
     * @param decl - декларация
     * @param type - тип документа
     */
    protected void setWareLocationOfficeCodes(Instance decl, Map<String, Object> params, Type type) {
        // If the map already holds the codes from an earlier call, the whole declaration-wide
        // collection is skipped, so the list is built once per params map.
        if (params.containsKey("wareLocationOfficeCodes"))
            return;

        Collection<String> officeCodes = new ArrayList<String>();
        if (!IsEmptyProcedures.isEmptySet(decl, "DTWareLocation")) {
            Collection<Instance> wareLocations = Util.getCollection(decl, "DTWareLocation");
            for (Instance location : wareLocations) {
                // Each location's license number is looked up in the goods-location classifier.
                // Null or empty results are dropped, and repeated office codes are kept only once,
                // in order of first appearance.
                String officeCode = (String) ClassifierProcedures.getValidOfficeCodeInGoodsLocationClassifier(params, location, type, "location.licenseNumber");
                if (officeCode != null && officeCode.length() != 0 && !officeCodes.contains(officeCode))
                    officeCodes.add(officeCode);
            }
        }
        params.put("wareLocationOfficeCodes", officeCodes);
    }

    /**
     * Подготавливает признак необходимости регистрации сделки
     *
     * @param decl - декларация
     * @param params - контекст контроля
     */
    protected void setRegistrationRequired(Instance decl, Map<String, Object> params) {
        // The flag is cached in params, so the first call decides it for every ware validated with
        // the same map. Later calls keep that stored value.
        if (params.containsKey("registrationRequired"))
            return;

        Boolean registrationRequired = Boolean.valueOf(false);
        Integer ratio = (Integer) Util.get(decl, "currencyRatio");
        Double rateCurr = (Double) Util.get(decl, "currencyExchange.currency");
        Double total = (Double) Util.get(decl, "totalCost");
        Double curEUR = (Double) Util.get(decl, "currencyExchangeEUR.currency");
        String currAlpha3 = (String) Util.get(decl, "currency.alpha3");

        // With any of the currency code, ratio, rate or total missing, the flag stays false. This
        // applies even to euro declarations, which need ratio and rate present although they do
        // not use them.
        if (currAlpha3 != null && ratio != null && rateCurr != null && total != null) {
            if (currAlpha3.equals("EUR")) {
                if(total > 3000.0)
                    registrationRequired = true;
            }
            else {
                if(curEUR != null) {
                    // The total is converted as rate / ratio * total, rounded to the declaration's
                    // currency scale, and compared with the euro rate * 3000. For example, rate
                    // 75.0, ratio 1 and total 5000 give 375000, and euro rate 90 gives 270000, so
                    // the flag becomes true. A missing euro rate leaves it false.
                    BigDecimal res = BigDecimal.valueOf(rateCurr).divide(BigDecimal.valueOf(ratio), MathUtil.MATH_CONTEXT).multiply(BigDecimal.valueOf(total))
                        .setScale(CurrencyUtil.getDefaultCurrencyScale(decl), BigDecimal.ROUND_HALF_UP);
                    BigDecimal eur3000 = BigDecimal.valueOf(curEUR).multiply(new BigDecimal(3000));
                    if(res.compareTo(eur3000) > 0)
                        registrationRequired = true;
                }
            }
        }
        params.put("registrationRequired", registrationRequired);
    }
}
