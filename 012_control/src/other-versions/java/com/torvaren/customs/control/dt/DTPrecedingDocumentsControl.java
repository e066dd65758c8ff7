/*
 * Runs the box 40 (preceding documents) checks on one declaration item and collects errors and
 * warnings through the inherited registerError and registerWarning; validate returns them through
 * errors(). validate reads the item's declaration and its date and passes them to
 * validatePrecedingDocumentsPart. That method first applies item-level rules: document count for
 * ВДТ declarations, presence by mode pair, currency data for one privilege combination, and
 * emptiness for DTIm60/DTEDIm60. It then opens a section and runs validatePrecedingDocument on
 * each document under its sortIndex. The table map is shared across calls and carries the first
 * ware's ВДТ document name to later wares.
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

/**
 * Класс для проведения логического контроля графы 40 "Предшествующие документы" на ДТ
 */
public class DTPrecedingDocumentsControl extends AbstractControl {

    /**
     * Used only to warn when a preceding document has no sortIndex.
     */
    private static final Logger LOG = Logger.getLogger(DTPrecedingDocumentsControl.class);

    /**
     * The declaration date read here is the one every per-document date comparison uses; the
     * returned list holds everything registered during the part check.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> table, Type itemType, Instance item) {
        Instance decl = (Instance) Util.get(item, "declaration");
        Date dtDeclarationDate = (Date) Util.get(decl, "declarationDate");
        validatePrecedingDocumentsPart(table, itemType, item, decl, dtDeclarationDate);
        return errors();
    }


    /**
     * set1 is read once and reused by the currency loop and the per-document loop; when it is
     * null, both loops are skipped.
     */
    protected void validatePrecedingDocumentsPart(Map<String, Object> table, Type itemType, Instance item, Instance decl, Date dtDeclarationDate) {
        Collection<Instance> set1 = Util.getCollection(item, "DTPrecedingDocument");

        // A ВДТ declaration needs exactly one preceding document: an empty list gives ДТ.40.1 and
        // two or more give ДТ.40.13.
        if (EqualsProcedures.isEquals(decl, "DeclarationKind.code", "ВДТ")) {
            if (IsEmptyProcedures.isEmptySet(item, "DTPrecedingDocument")) {
                registerError("Графа 40" + " - " +
                                "Должен быть указан номер заявления о выпуске товаров до подачи декларации на товары, так как в графе 7 указан код особенности декларирования ВДТ.",
                        "DTPrecedingDocument.jump", "ДТ.40.1");
            } else {
                if (set1.size() > 1) {
                    registerError("Графа 40" + " - " +
                                    "Должен быть указан один предшествующий документ.",
                            "DTPrecedingDocument.jump", "ДТ.40.13");
                }
            }
        }

        String mode = (String) Util.get(item, "MainCustomsModeCode.code");
        String precedingMode = (String) Util.get(item, "PrecedingCustomsModeCode.code");
        String wareTransferFeature = (String) Util.get(item, "WareTransferFeature.code");

        // This presence check runs only when both mode codes are set and the list is empty. Listed
        // pairs give ДТ.40.2 naming the preceding mode. For example, mode 40 with preceding 21
        // warns "процедуры 21". Any other pair gives ДТ.40.3 unless the preceding mode is 00 or an
        // exempt DTIm60/DTEDIm60 triple applies.
        if (mode != null && precedingMode != null && IsEmptyProcedures.isEmptySet(item, "DTPrecedingDocument")) {
            // && binds tighter than ||, so each two-line group is one mode/preceding pair and any
            // one match is enough.
            if (("31".equals(mode)) &&
                    ("53".equals(precedingMode)) ||
                    ("60".equals(mode)) &&
                            ("23".equals(precedingMode)) ||
                    ("31".equals(mode)) &&
                            ("51".equals(precedingMode)) ||
                    ("40".equals(mode)) &&
                            ("51".equals(precedingMode)) ||
                    ("10".equals(mode)) &&
                            ("21".equals(precedingMode)) ||
                    ("40".equals(mode)) &&
                            ("21".equals(precedingMode))) {
                registerWarning("Графа 40" +
                                " при закрытии процедуры " + precedingMode + " должна содержать сведения о предшествующих документах.",
                        "DTPrecedingDocument.jump", "ДТ.40.2");
            } else {
                // For DTIm60/DTEDIm60 declarations the 60/78/116 and 60/77/120 combinations need no preceding documents
                if (!"00".equals(precedingMode) &&
                        (!Util.instanceOf(decl, "DTIm60") && !Util.instanceOf(decl, "DTEDIm60") ||
                                (!"60".equals(mode) || !"78".equals(precedingMode) || !"116".equals(wareTransferFeature)) && (!"60".equals(mode) || !"77".equals(precedingMode) || !"120".equals(wareTransferFeature))))

                    registerWarning("Графа 40." +
                            " В предшествующие документы не внесен ни один документ.", "DTPrecedingDocument.jump", "ДТ.40.3");
            }
        }

        // The four privilege codes are read only for the currency check that follows.
        String privilege1 = (String) Util.get(item, "privilege1.code");
        String privilege2 = (String) Util.get(item, "privilege2.code");
        String privilege3 = (String) Util.get(item, "privilege3.code");
        String privilege4 = (String) Util.get(item, "privilege4.code");

        // The currency check applies to one exact combination only: mode 40, preceding 78, feature
        // 115, privileges ОО, ОО and "-", and a fourth privilege of НИ, ТЗ or НУ.
        if ("40".equals(mode) && "78".equals(precedingMode) && "115".equals(wareTransferFeature) && "ОО".equals(privilege1) && "ОО".equals(privilege2) && "-".equals(privilege3) && ("НИ".equals(privilege4) || "ТЗ".equals(privilege4) || "НУ".equals(privilege4)) && set1 != null) {

            for (Instance doc : set1) {
                // A document is checked only when its unit qualifier, duty rate and raw
                // application date are all filled. A missing raw currency then gives ДТ.40.10, and
                // a missing duty currency code gives ДТ.40.11.
                if (!IsEmptyProcedures.isEmptyOrNull(doc, "BasisMeasureUnitQualifier.code") && !IsEmptyProcedures.isEmptyOrNull(doc, "dutyRate") && !IsEmptyProcedures.isEmptyOrNull(doc, "rawApplicationDate")) {
                    if (IsEmptyProcedures.isEmptyOrNull(doc, "RawCurrency.currency")) {
                        // The index only labels the message; without the fallback to 0,
                        // index.toString() would throw on a missing sortIndex.
                        Short index = (Short) Util.get(doc, "sortIndex");
                        if (index == null) {
                            LOG.warn("Index in DTPrecedingDocument is null");
                            index = (short) 0;
                        }
                        registerError(" Графа 40" + " - " +
                                        "Предшествующий документ № " + index.toString() +
                                        ". Отсутствует курс валюты на дату заявления сырья в СТЗ.",
                                "RawCurrency.currency", "ДТ.40.10");
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(doc, "DutyCurrency.code")) {
                        Short index = (Short) Util.get(doc, "sortIndex");
                        if (index == null) {
                            LOG.warn("Index in DTPrecedingDocument is null");
                            index = (short) 0;
                        }
                        registerError(" Графа 40" + " - " +
                                        "Предшествующий документ № " + index.toString() +
                                        ". Отсутствует код валюты пошлины.",
                                "DutyCurrency.code", "ДТ.40.11");
                    }
                }
            }
        }

        // For DTIm60/DTEDIm60 with either exempt triple, the list must be empty once the reference
        // date is reached. declarationDate is preferred and applyRateDate is the fallback; with
        // neither date set, nothing is checked.
        if ((Util.instanceOf(decl, "DTIm60")) || (Util.instanceOf(decl, "DTEDIm60"))) {
            if (("60".equals(mode) && "78".equals(precedingMode) && "116".equals(wareTransferFeature)) || ("60".equals(mode) && "77".equals(precedingMode) && "120".equals(wareTransferFeature))) {
                Date d = (Util.get(decl, "declarationDate") != null) ?
                        (Date) Util.get(decl, "declarationDate") :
                        (Date) Util.get(decl, "applyRateDate");

                // The start day itself counts, because equality is accepted along with a later
                // date.
                Date startDate = (Date) Format.b(Date.class, "22.07.2017");
                if (d != null && (startDate.before(d) || startDate.equals(d))) {
                    // This pairs with the presence branch above: the same triples suppress ДТ.40.3
                    // there and raise ДТ.40.12 here when any document is present.
                    if (Util.getCollectionSize(item, "DTPrecedingDocument") > 0) {
                        registerError("Графа 40. Графа должна быть не заполнена.", "DTPrecedingDocument", "ДТ.40.12");
                    }
                }
            }
        }

        // The section prefixes every per-document message with the box and document label.
        // setIndexForSection must be called before each document so its messages carry that
        // number, and endSection closes the section after the loop.
        if (set1 != null) {
            beginSection("DTPrecedingDocument", " Графа 40" + " - " +
                    "Предшествующий документ № ");

            for (Instance doc : set1) {
                // Documents without a sortIndex all appear as number 0 in messages.
                Short index = (Short) Util.get(doc, "sortIndex");
                if (index == null) {
                    LOG.warn("Index in DTPrecedingDocument is null");
                    index = (short) 0;
                }
                setIndexForSection("DTPrecedingDocument", index.shortValue());
                validatePrecedingDocument(table, itemType, doc, dtDeclarationDate);
            }

            endSection("DTPrecedingDocument");
        }
    }

    /**
     * Checks one document. dtDeclarationDate is the item's declaration date; it bounds the date
     * embedded in the document name.
     */
    private void validatePrecedingDocument(Map<String, Object> table, Type itemType, Instance doc, Date dtDeclarationDate) {

        // The ware number must be present and parse to an integer from 1 to 999. Text such as
        // "1a", or values such as 0 and 1000, give ДТ.40.4, the same code the presence check uses.
        if (validateRequiredField(doc, "", "ДТ.40.4", "precedingDocumentWareNumber")) {
            Integer value;
            try {
                value = Integer.valueOf((String) Util.get(doc, "precedingDocumentWareNumber"));
            } catch (NumberFormatException e) {
                value = null;
            }
            if (value == null || value.intValue() < 1 || value.intValue() > 999) {
                registerError("Номер товара должен принимать значение от 1 до 999.",
                              "precedingDocumentWareNumber",
                              "ДТ.40.4");
            }
        }

        // Quantity and both unit qualifier parts go to validateLinkedFields as one group under
        // ДТ.40.5. The unit itself is then checked against the table and declaration date under
        // ДТ.40.6.
        validateLinkedFields(doc, "", "ДТ.40.5",
                             "goodsQuantity",
                             "SupplMeasureUnitQualifier.code",
                             "SupplMeasureUnitQualifier.short");

        validateMeasureUnitFields(table, itemType, dtDeclarationDate, doc, "",
                                  "ДТ.40.6",
                                  "SupplMeasureUnitQualifier");

        // A KDTPrecedingDocument takes its date from its own ware's declaration; any other
        // document takes the item's date. This value only selects the modeCode rule at the end.
        Date declarationDate = (Util.instanceOf(doc, "KDTPrecedingDocument")) ? ((Date) Util.get(doc, "ware.declaration.DTdeclarationDate")) : dtDeclarationDate;
        Date _date = null;

        if (validateRequiredField(doc, "", "ДТ.40.7", "precedingDocumentName")) {
            // The embedded date is taken from the second "/"-separated part, and only when that
            // part has exactly six characters, parsed as ddMMyy. A name with one part or a longer
            // middle part leaves _date null.
            String[] arr = ((String) Util.get(doc, "precedingDocumentName")).split("/");
            if (arr != null && arr.length > 1 && arr[1].length() == 6) {
                _date = (Date) Format.bDate(arr[1], "ddMMyy");
            }
            // valid becomes true only when a structure check ran and passed. ВДТ documents on
            // wares other than the first get no structure check, so ДТ.40.9 never fires for them.
            boolean valid = false;
            if (EqualsProcedures.isEquals(doc, "ware.declaration.DeclarationKind.code", "ВДТ")) {
                // The first ware's name is cached even if its structure check failed.
                if (Util.isEquals(doc, "ware.wareIndex", "1")) {
                    // The ВДТ structure is always checked; ДТ.40.9 still needs a parsed date.
                    valid = validateFieldStructure(table, doc, "", "ДТ.40.14", "precedingDocumentName",
                                         "number5", "/",
                                         "number6", "/",
                                         "В", "digits6");
                    // Later wares read this key from the same table map to compare their own
                    // names.
                    table.put("vdtApplicationNumber", Util.get(doc, "precedingDocumentName"));
                } else {
                    // When no first ware has filled the cache yet, the reference is taken from the
                    // first preceding document of the first ware in the declaration's collection
                    // and cached for the next wares.
                    String vdtApplicationNumber = (String) table.get("vdtApplicationNumber");
                    if (vdtApplicationNumber == null) {
                        Collection<Instance> wares = Util.getCollection(doc, "ware.declaration.wares");
                        if (wares != null && wares.iterator().hasNext()) {
                            Collection<Instance> precDocs = Util.getCollection(wares.iterator().next(), "DTPrecedingDocument");
                            if (precDocs != null && precDocs.iterator().hasNext()) {
                                vdtApplicationNumber = (String) Util.get(precDocs.iterator().next(), "precedingDocumentName");
                                table.put("vdtApplicationNumber", vdtApplicationNumber);
                            }
                        }
                    }
                    // A mismatch gives ДТ.40.15 with the expected name as an extra argument. If no
                    // reference name was found, no comparison is made.
                    if (vdtApplicationNumber != null && !Util.isEquals(doc, "precedingDocumentName", vdtApplicationNumber)) {
                        registerError("Номер предшествующего документа не совпадает с номером из первого товара.",
                                "precedingDocumentName", "ДТ.40.15", vdtApplicationNumber);
                    }
                }
            } else {
                // Non-ВДТ names are checked against a different seven-piece pattern under ДТ.40.8.
                valid = validateFieldStructure(table, doc, "", "ДТ.40.8", "precedingDocumentName", "pto5OnDocDate", "/",
                        "ddSimple", "mmSimple", "yySimple", "/",
                        "number7");
            }
            // Only a date strictly after the declaration date fails, so a name dated the same day
            // passes.
            if (valid && _date != null && dtDeclarationDate != null && _date.after(dtDeclarationDate)) {
                registerError("Предшествующий документ содержит в номере дату (" + Format.c(_date, "dd.MM.yyyy") + ") больше, чем дата составления декларации(" + Format.c(dtDeclarationDate, "dd.MM.yyyy") + ").",
                        "precedingDocumentName", "ДТ.40.9");
            }
        }
        // With no declaration date, the modeCode rules are skipped. Before the cutoff the field
        // must be empty (ДТ.40.16). From the cutoff it must equal 09037 for ВДТ (ДТ.40.17) and
        // 09035 otherwise (ДТ.40.18).
        if (declarationDate != null) {
            if (declarationDate.before(Util.getDate("01.07.2018"))) {
                validateEmptyFields(doc, "", "ДТ.40.16", "modeCode.code");
            } else if (EqualsProcedures.isEquals(doc, "ware.declaration.DeclarationKind.code", "ВДТ")) {
                validateRequiredFieldValue(doc, "", "ДТ.40.17", "modeCode.code", "09037");
            } else {
                validateRequiredFieldValue(doc, "", "ДТ.40.18", "modeCode.code", "09035");
            }
        }
    }

}
