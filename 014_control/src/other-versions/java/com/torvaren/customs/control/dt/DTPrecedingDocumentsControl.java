/*
 * Validates the preceding-documents block of a customs declaration record, collecting errors and
 * warnings through the inherited AbstractControl helpers and returning them from validate.
 * validate reads the parent declaration and its declarationDate. validatePrecedingDocumentsPart
 * then runs the record-level rules: the ВДТ kind, mode-code pairs, privilege combinations and the
 * DTIm60/DTEDIm60 rule. After that it walks the DTPrecedingDocument collection and runs
 * validatePrecedingDocument on each element inside a section opened with beginSection and closed
 * with endSection. Before each element, setIndexForSection is set from that element's sortIndex.
 * processVars carries the first ware's document name under vdtApplicationNumber, so later wares in
 * the same run can be compared against it.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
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

public class DTPrecedingDocumentsControl extends AbstractControl {
    private static final Logger LOG = Logger.getLogger(DTPrecedingDocumentsControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> processVars, Type classType, Instance currentInstance) {
        // The record must be linked to a declaration. Its declarationDate becomes the reference
        // date passed down to every per-document check, and it may be null.
        Instance declaration = (Instance) Util.get(currentInstance, "declaration");
        Date currentDate = (Date) Util.get(declaration, "declarationDate");
        validatePrecedingDocumentsPart(processVars, classType, currentInstance, declaration, currentDate);

        // Returns the messages registered by the checks above through the base-class registerError
        // and registerWarning calls.
        return errors();
    }

    // блок «Предшествующие документы» (Графа 40)
    protected void validatePrecedingDocumentsPart(Map<String, Object> processVars,
                                                  Type classType, Instance currentInstance, Instance declaration, Date currentDate) {
        // Fetched once and reused by the ВДТ count check, the privilege block and the per-document
        // loop. The later blocks test for null before iterating, while the ВДТ branch calls size()
        // only after isEmptySet has reported the set as non-empty.
        Collection<Instance> precedingDocuments = Util.getCollection(currentInstance, "DTPrecedingDocument");
        // ДТ.40.1
        if (EqualsProcedures.isEquals(declaration, "DeclarationKind.code", "ВДТ"))
            if (IsEmptyProcedures.isEmptySet(currentInstance, "DTPrecedingDocument"))
                registerError("Графа 40 - Должен быть указан номер заявления о выпуске товаров до подачи декларации" +
                        " на товары, так как в графе 7 указан код особенности декларирования ВДТ.",
                        "DTPrecedingDocument.jump", "ДТ.40.1");
            else if (precedingDocuments.size() > 1) // ДТ.40.13
                registerError("Графа 40 - Должен быть указан один предшествующий документ.",
                        "DTPrecedingDocument.jump", "ДТ.40.13");

        /** при закрытии процедуры 31-53, 60-23, 31-51, 40-51, 10-21, 40-21 в графе 40 должны быть сведения о предшествующих документах */
        /** в остальных случаях (кроме кода 00 и исключений для ДТ на процедуру 60) пустая графа даёт Warning */
        String closeModeCode = (String) Util.get(currentInstance, "MainCustomsModeCode.code");
        // Both mode codes and the transfer feature code are read from the record itself.
        // validatePrecedingDocument reads the same three paths from the document's ware instead.
        String docModeCode = (String) Util.get(currentInstance, "PrecedingCustomsModeCode.code");
        String wareTransferFeatureCode = (String) Util.get(currentInstance, "WareTransferFeature.code");
        // Neither warning below can fire unless both codes are present and the collection is
        // empty.
        if (closeModeCode != null && docModeCode != null) {
            if (IsEmptyProcedures.isEmptySet(currentInstance, "DTPrecedingDocument")) {
                // Six fixed closing/preceding pairs expect documents, so an empty set with, for
                // example, closeModeCode 31 and docModeCode 53 registers warning ДТ.40.2. The
                // message names only docModeCode.
                if ("31".equals(closeModeCode) && "53".equals(docModeCode)
                        || "60".equals(closeModeCode) && "23".equals(docModeCode)
                        || "31".equals(closeModeCode) && "51".equals(docModeCode)
                        || "40".equals(closeModeCode) && "51".equals(docModeCode)
                        || "10".equals(closeModeCode) && "21".equals(docModeCode)
                        || "40".equals(closeModeCode) && "21".equals(docModeCode)
                )
                {
                    registerWarning(new StringBuilder()
                            .append("Графа 40 при закрытии процедуры ")
                            .append(docModeCode)
                            .append(" должна содержать сведения о предшествующих документах.")
                            .toString(), "DTPrecedingDocument.jump", "ДТ.40.2");
                }
                else {
                    // Any other pair warns with ДТ.40.3 unless the preceding code is 00, or the
                    // declaration is DTIm60/DTEDIm60 with one of the two exempt triples that
                    // ДТ.40.12 also uses. For example, 60/78 with feature 116 on a DTIm60
                    // registers nothing here.
                    if (!"00".equals(docModeCode) &&
                        !((Util.instanceOf(declaration, "DTIm60") || Util.instanceOf(declaration, "DTEDIm60"))
                            && (("60".equals(closeModeCode) && "78".equals(docModeCode)&& "116".equals(wareTransferFeatureCode))
                                    || ("60".equals(closeModeCode) && "77".equals(docModeCode)&& "120".equals(wareTransferFeatureCode)))
                        ))
                        registerWarning("Графа 40. В предшествующие документы не внесен ни один документ.",
                                "DTPrecedingDocument.jump", "ДТ.40.3");
                }
            }
        }

        // --- block ДТ.40.10-40.11 ---
        String privilege1 = (String) Util.get(currentInstance, "privilege1.code");
        String privilege2 = (String) Util.get(currentInstance, "privilege2.code");
        String privilege3 = (String) Util.get(currentInstance, "privilege3.code");
        String privilege4 = (String) Util.get(currentInstance, "privilege4.code");
        // ДТ.40.10 and ДТ.40.11 apply only to codes 40/78/115 together with privilege1 and
        // privilege2 equal to "ОО", privilege3 equal to "-" and privilege4 one of three listed
        // values. Any null privilege fails its equals test and skips the whole block.
        if ("40".equals(closeModeCode) && "78".equals(docModeCode)&& "115".equals(wareTransferFeatureCode) &&
                "ОО".equals(privilege1) && "ОО".equals(privilege2) && "-".equals(privilege3) && ("НИ".equals(privilege4) || "ТЗ".equals(privilege4) || "НУ".equals(privilege4)) &&
                precedingDocuments != null) {
            // Documents lacking the unit qualifier, the duty rate or the raw application date are
            // skipped. Only fully specified ones are checked for the two currencies.
            for (Instance precedingDocument1 : precedingDocuments)
                if (IsEmptyProcedures.isEmptyOrNull (precedingDocument1, "BasisMeasureUnitQualifier.code") ||
                        IsEmptyProcedures.isEmptyOrNull(precedingDocument1,"dutyRate") ||
                        IsEmptyProcedures.isEmptyOrNull(precedingDocument1, "rawApplicationDate"))
                    continue;
                else {
                    if (IsEmptyProcedures.isEmptyOrNull(precedingDocument1, "RawCurrency.currency")) {
                        // A missing sortIndex is logged and shown as 0 in the message, so two such
                        // documents both appear as number 0.
                        Short couterPreceding1 = (Short) Util.get(precedingDocument1, "sortIndex"); //Порядковый номер
                        if (couterPreceding1 == null) {
                            LOG.warn("Index in DTPrecedingDocument is null");
                            couterPreceding1 = 0;
                        }
                        registerError(new StringBuilder()
                                .append(" Графа 40 - Предшествующий документ № ")
                                .append(couterPreceding1.toString())
                                .append(". Отсутствует курс валюты на дату заявления сырья в СТЗ.")
                                .toString(), "RawCurrency.currency", "ДТ.40.10");
                    } //ДТ.40.11  код валюты пошлины
                    // This check is independent of ДТ.40.10, so a document lacking both currencies
                    // gets two errors, each keyed to its own field.
                    if(IsEmptyProcedures.isEmptyOrNull (precedingDocument1, "DutyCurrency.code")) {
                        Short couterPreceding1 = (Short) Util.get(precedingDocument1, "sortIndex"); //Порядковый номер
                        if (couterPreceding1 == null) {
                            LOG.warn("Index in DTPrecedingDocument is null");
                            couterPreceding1 = 0;
                        }
                        registerError(new StringBuilder()
                                .append(" Графа 40 - Предшествующий документ № ")
                                .append(couterPreceding1.toString())
                                .append(". Отсутствует код валюты пошлины.")
                                .toString(), "DutyCurrency.code", "ДТ.40.11");
                    }
                }
        }
        // --- end block ДТ.40.10-40.11 ---

        // --- block ДТ.40.12 ---
        if ((Util.instanceOf(declaration, "DTIm60") || Util.instanceOf(declaration, "DTEDIm60"))
                && (("60".equals(closeModeCode) && "78".equals(docModeCode)&& "116".equals(wareTransferFeatureCode))
                || ("60".equals(closeModeCode) && "77".equals(docModeCode)&& "120".equals(wareTransferFeatureCode)))) {

            // declarationDate wins when it is set, and applyRateDate is used only when it is null.
            Date currentApplyRateDate = Util.get(declaration, "declarationDate") != null ?
                    (Date) Util.get(declaration, "declarationDate") :
                    (Date) Util.get(declaration, "applyRateDate");
            Date applyDate = (Date) Format.b(Date.class, "22.07.2017");
            // The comparison is inclusive: a date equal to the threshold also triggers the rule,
            // provided at least one document is present. A null date registers nothing.
            if (currentApplyRateDate != null && (applyDate.before(currentApplyRateDate) || applyDate.equals(currentApplyRateDate))
            && Util.getCollectionSize(currentInstance, "DTPrecedingDocument") > 0
            ) {
                // The error is reported against the collection path rather than a single field,
                // unlike the per-document errors.
                registerError("Графа 40. Графа должна быть не заполнена.",
                        "DTPrecedingDocument", "ДТ.40.12");
            }
        }
        // --- end block ДТ.40.12 ---

        if (precedingDocuments != null) {
            // Errors registered between beginSection and endSection belong to this section.
            // setIndexForSection must run before each validatePrecedingDocument call so that the
            // element's messages carry its own index.
            beginSection("DTPrecedingDocument", " Графа 40 - Предшествующий документ № ");
            for (Instance precedingDocument : precedingDocuments) {
                // As in the privilege block, a null sortIndex falls back to 0 with a log warning.
                Short couterPreceding = (Short) Util.get(precedingDocument, "sortIndex"); //Порядковый номер (индекс/порядок по коллекции)
                if (couterPreceding == null) {
                    LOG.warn("Index in DTPrecedingDocument is null");
                    couterPreceding = 0;
                }
                setIndexForSection("DTPrecedingDocument", couterPreceding);
                validatePrecedingDocument(processVars, classType, precedingDocument, currentDate);
            }
            endSection("DTPrecedingDocument");
        }
    }

    private void validatePrecedingDocument(Map<String, Object> processVars,
                                           Type classType, Instance precedingDocument, Date currentDate) {
        // Mode and feature codes come from the document's ware, not from the record passed to
        // validate, so the condition below can differ from the record-level rules.
        Instance curWare = (Instance) Util.get(precedingDocument, "ware");

        String closeModeCode = (String) Util.get(curWare, "MainCustomsModeCode.code");
        String docModeCode = (String) Util.get(curWare, "PrecedingCustomsModeCode.code");
        String wareTransferFeatureCode = (String) Util.get(curWare, "WareTransferFeature.code");
        if ("40".equals(closeModeCode) && "78".equals(docModeCode) && "115".equals(wareTransferFeatureCode)) {

            // ДТ.40.20
            if (Util.get(precedingDocument, "netWeightQuantity") != null) {
                // A non-null value is unboxed as a Double. Only exactly zero is rejected; the sign
                // is not examined.
                double pdNetWeightQuantity = (Double) Util.get(precedingDocument, "netWeightQuantity");
                if (pdNetWeightQuantity == 0) {
                    registerError("Значение поля \"Вес нетто\" в графе \"Характеристика товара в предшествующем документе\" должно быть больше 0.", "netWeightQuantity", "ДТ.40.20");
                }
            }
            // ДТ.40.21
            if (Util.get(precedingDocument, "goodsQuantity") != null) {
                // The same exact-zero test as ДТ.40.20, applied to goodsQuantity.
                double pdNetWeightQuantity = (Double) Util.get(precedingDocument, "goodsQuantity");
                if (pdNetWeightQuantity == 0) {
                    registerError("Значение поля \"Количество товара\" в графе \"Характеристика товара в предшествующем документе\" должно быть больше 0.", "goodsQuantity", "ДТ.40.21");
                }
            }

        }

        /**
         * ДТ.40.4
         * Принимает значения от 1 до 999
         */
        if (validateRequiredField(precedingDocument, "", "ДТ.40.4", "precedingDocumentWareNumber")) {
            // The number is parsed only when validateRequiredField returned true for the field.
            Integer wareNumber;
            try {
                // A non-numeric string is mapped to 0 by the catch, which the range test then
                // reports. For example, "12a" becomes 0 and is flagged, "999" passes and "1000" is
                // flagged.
                wareNumber = Integer.valueOf((String) Util.get(precedingDocument, "precedingDocumentWareNumber"));
            } catch (NumberFormatException e) {
                wareNumber = 0;
            }
            if (wareNumber < 1 || wareNumber > 999) {
                registerError("Номер товара должен принимать значение от 1 до 999.", "precedingDocumentWareNumber", "ДТ.40.4");
            }
        }

        // ДТ.40.5
        validateLinkedFields(precedingDocument, "", "ДТ.40.5", "goodsQuantity", "SupplMeasureUnitQualifier.code", "SupplMeasureUnitQualifier.short");
        // ДТ.40.6
        validateMeasureUnitFields(processVars, classType, currentDate, precedingDocument, "", "ДТ.40.6", "SupplMeasureUnitQualifier");
        // определение даты декларации (для КДТ — из исходной ДТ)
        Date PDDate = currentDate;
        // KDT documents take their date through the ware's declaration instead of currentDate. If
        // that date is null, the mode-code checks at the end are skipped.
        if (Util.instanceOf(precedingDocument, "KDTPrecedingDocument"))
            PDDate = (Date) Util.get(precedingDocument, "ware.declaration.DTdeclarationDate");
        /**
         * ДТ.40.7
         */
        Date precedingDocumentDate = null;
        if (validateRequiredField(precedingDocument, "", "ДТ.40.7", "precedingDocumentName")) {

            // precedingDocumentDate stays null unless the name splits on "/" into at least two
            // parts and the second part has exactly six characters, which is then read with the
            // ddMMyy pattern.
            String[] numberItmes = ((String) Util.get(precedingDocument, "precedingDocumentName")).split("/");
            if (numberItmes != null && numberItmes.length > 1) {
                if (numberItmes[1].length() == 6) {
                    precedingDocumentDate = (Date) Format.bDate(numberItmes[1], "ddMMyy");
                }
            }
            // This stays false for ВДТ wares other than the first, so those never reach the
            // ДТ.40.9 date comparison.
            boolean isFieldCorrect = false;
            // For ВДТ, the ware with wareIndex "1" has its name structure checked (ДТ.40.14) and
            // stored. Every other ware must carry the same name (ДТ.40.15).
            if (EqualsProcedures.isEquals(precedingDocument, "ware.declaration.DeclarationKind.code", "ВДТ")) {
                if (Util.isEquals(precedingDocument, "ware.wareIndex", "1")) {
                    isFieldCorrect = validateFieldStructure(processVars, precedingDocument, "", "ДТ.40.14", "precedingDocumentName",
                            "number5", "/", "number6", "/", "В", "digits6");
                    // The name is stored even when the structure check failed, so later wares are
                    // compared against whatever the first ware holds.
                    processVars.put("vdtApplicationNumber", Util.get(precedingDocument, "precedingDocumentName"));
                } else {
                    // When no earlier call stored a value, the first preceding document of the
                    // first ware in the declaration's collection supplies it, and it is cached.
                    // "First" here follows the collections' iteration order.
                    String vdtApplicationNumber = (String) processVars.get("vdtApplicationNumber");
                    if (vdtApplicationNumber == null) {
                        Collection<Instance> wares = Util.getCollection(precedingDocument, "ware.declaration.wares");
                        if (wares != null && wares.iterator().hasNext()) {
                            Collection<Instance> pds = Util.getCollection(wares.iterator().next(), "DTPrecedingDocument");
                            if (pds != null && pds.iterator().hasNext()) {
                                vdtApplicationNumber = (String) Util.get(pds.iterator().next(), "precedingDocumentName");
                                processVars.put("vdtApplicationNumber", vdtApplicationNumber);
                            }
                        }
                    }
                    // With no reference number available, the comparison is skipped.
                    if (vdtApplicationNumber != null && !Util.isEquals(precedingDocument, "precedingDocumentName", vdtApplicationNumber)) {
                        registerError("Номер предшествующего документа не совпадает с номером из первого товара.", "precedingDocumentName", "ДТ.40.15",
                                vdtApplicationNumber);
                    }
                }
            } else {
                // Non-ВДТ names must match the token sequence: an office code on the document
                // date, "/", day, month and year, "/", and a seven-digit number.
                isFieldCorrect = validateFieldStructure(processVars, precedingDocument, "", "ДТ.40.8", "precedingDocumentName",
                        "pto5OnDocDate", "/", "ddSimple", "mmSimple", "yySimple", "/", "number7");
            }
            // The embedded date is compared only when the structure passed and both dates exist.
            // Because after() is strict, a date equal to currentDate is accepted.
            if (isFieldCorrect && precedingDocumentDate != null && currentDate != null) {
                if (precedingDocumentDate.after(currentDate)) {
                    registerError(new StringBuilder()
                            .append("Предшествующий документ содержит в номере дату (")
                            .append(Format.c(precedingDocumentDate, "dd.MM.yyyy"))
                            .append(") больше, чем дата составления декларации(")
                            .append(Format.c(currentDate, "dd.MM.yyyy"))
                            .append(").")
                            .toString(), "precedingDocumentName", "ДТ.40.9");
                }
            }
        }


        // Before the threshold date, modeCode must be empty (ДТ.40.16). On or after it, modeCode
        // must equal a fixed value chosen by whether the declaration kind is ВДТ (ДТ.40.17) or not
        // (ДТ.40.18). A null PDDate skips all three checks.
        if (PDDate != null) {
            if (PDDate.before(Util.getDate("01.07.2018"))) {
                validateEmptyFields(precedingDocument, "", "ДТ.40.16", "modeCode.code");
            } else {
                if (EqualsProcedures.isEquals(precedingDocument, "ware.declaration.DeclarationKind.code", "ВДТ")) {
                    validateRequiredFieldValue(precedingDocument, "", "ДТ.40.17", "modeCode.code", "09037");
                } else {
                    validateRequiredFieldValue(precedingDocument, "", "ДТ.40.18", "modeCode.code", "09035");
                }
            }

        }
    }

}
