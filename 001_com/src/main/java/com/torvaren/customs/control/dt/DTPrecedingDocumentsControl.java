/*
 * Checks the preceding-document list (box 40) of a declaration and records errors and warnings
 * through the inherited register methods. validate reads the declaration and its date from root
 * and hands both to validatePrecedingDocumentsPart. That method first runs whole-list rules driven
 * by the declaration kind, the main and preceding customs mode codes, the transfer feature code
 * and four privilege codes. It then opens a DTPrecedingDocument section and calls
 * validatePrecedingDocument once per entry, setting the section index from the entry's sortIndex.
 * The per-entry checks share the control map, where vdtApplicationNumber is kept so that later
 * wares can be compared against the first ware's document name.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль графы 40 ДТ
 *
 */
public class DTPrecedingDocumentsControl extends AbstractControl {

    /**
     * Used only to log a preceding document that has no sortIndex; in each such case the index
     * falls back to 0.
     */
    private static final Logger LOG = Logger.getLogger(DTPrecedingDocumentsControl.class);

    /**
     * Returns whatever errors() holds after the part check. The declaration date is passed down
     * even when null, and the per-document checks then skip the comparisons that need it.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> control, Type instanceType, Instance root) {
        Instance declaration = (Instance) Util.get(root, "declaration");
        Date date = (Date) Util.get(declaration, "declarationDate");
        validatePrecedingDocumentsPart(control, instanceType, root, declaration, date);
        return errors();
    }

    /**
     * Runs the list-level rules first and the per-document rules last. declDate is used only by
     * the per-document pass, while the ДТ.40.12 check reads its date from declaration again.
     */
    protected void validatePrecedingDocumentsPart(Map<String, Object> control, Type instanceType, Instance root,
            Instance declaration, Date declDate) {

        // Fetched once and reused by the count check, the currency loop and the section loop; both
        // loops guard against null.
        Collection<Instance> precedingDocuments = Util.getCollection(root, "DTPrecedingDocument");

        // For kind ВДТ the list must hold exactly one entry: an empty list gives ДТ.40.1 and more
        // than one entry gives ДТ.40.13.
        if (EqualsProcedures.isEquals(declaration, "DeclarationKind.code", "ВДТ")) {
            if (IsEmptyProcedures.isEmptySet(root, "DTPrecedingDocument")) {
                registerError(
                        "Графа 40 - Должен быть указан номер заявления о выпуске товаров до подачи декларации на товары, " +
                                "так как в графе 7 указан код особенности декларирования ВДТ.",
                        "DTPrecedingDocument.jump", "ДТ.40.1");
            }
            else if (precedingDocuments.size() > 1) {
                registerError(
                        "Графа 40 - Должен быть указан один предшествующий документ.",
                        "DTPrecedingDocument.jump", "ДТ.40.13");
            }
        }

        // Read from root rather than from declaration. Both mode codes must be present for the
        // empty-list warnings below to be considered at all.
        String mainCustomsMode = (String) Util.get(root, "MainCustomsModeCode.code");
        String precedingCustomsMode = (String) Util.get(root, "PrecedingCustomsModeCode.code");
        String wareTransferFeature = (String) Util.get(root, "WareTransferFeature.code");

        if (mainCustomsMode != null && precedingCustomsMode != null) {
            if (IsEmptyProcedures.isEmptySet(root, "DTPrecedingDocument")) {
                // Six fixed main/preceding mode pairs (for example main 31 with preceding 53)
                // require documents, so an empty list gives warning ДТ.40.2 instead of ДТ.40.3.
                if ("31".equals(mainCustomsMode) && "53".equals(precedingCustomsMode) || "60".equals(mainCustomsMode) && "23".equals(precedingCustomsMode)
                        || "31".equals(mainCustomsMode) && "51".equals(precedingCustomsMode) || "40".equals(mainCustomsMode) && "51".equals(precedingCustomsMode)
                        || "10".equals(mainCustomsMode) && "21".equals(precedingCustomsMode) || "40".equals(mainCustomsMode) && "21".equals(precedingCustomsMode)) {
                    registerWarning("Графа 40 при закрытии процедуры " + precedingCustomsMode + " должна содержать сведения о предшествующих документах.",
                            "DTPrecedingDocument.jump", "ДТ.40.2");
                } else if (!"00".equals(precedingCustomsMode))
                    if (!(Util.instanceOf(declaration, "DTIm60") || Util.instanceOf(declaration, "DTEDIm60")) ||
                            !(("60".equals(mainCustomsMode) && "78".equals(precedingCustomsMode)
                                    && "116".equals(wareTransferFeature))
                                    ||
                                    (("60".equals(mainCustomsMode) && "77".equals(precedingCustomsMode)
                                            && "120".equals(wareTransferFeature))))) {
                    // Otherwise an empty list gives ДТ.40.3 unless the preceding mode is 00. It is
                    // also skipped when the declaration is DTIm60 or DTEDIm60 and the codes are
                    // 60/78/116 or 60/77/120, which is the same case in which ДТ.40.12 requires
                    // the box to be empty.
                    registerWarning("Графа 40. В предшествующие документы не внесен ни один документ.",
                            "DTPrecedingDocument.jump", "ДТ.40.3");
                }
            }
        }

        // These four codes are only compared against fixed values in the next condition.
        String receptionCountry1 = (String) Util.get(root, "privilege1.code");
        String depatureCountry1 = (String) Util.get(root, "privilege2.code");
        String specialPreference = (String) Util.get(root, "privilege3.code");
        String co = (String) Util.get(root, "privilege4.code");

        // The currency checks apply only to main 40, preceding 78 and feature 115, with privilege
        // values ОО, ОО and -, and a fourth value of НИ, ТЗ or НУ.
        if ("40".equals(mainCustomsMode) && "78".equals(precedingCustomsMode) && "115".equals(wareTransferFeature) && "ОО".equals(receptionCountry1) &&
                "ОО".equals(depatureCountry1) && "-".equals(specialPreference) && ("НИ".equals(co) || "ТЗ".equals(co) || "НУ".equals(co))) {
            if (precedingDocuments != null) {
                for (Instance precedingDocument : precedingDocuments) {
                    // A document is checked only when it has a unit qualifier, a duty rate and a
                    // raw application date. Each missing currency field then adds its own error,
                    // so one document can yield both ДТ.40.10 and ДТ.40.11.
                    if (!IsEmptyProcedures.isEmptyOrNull(precedingDocument, "BasisMeasureUnitQualifier.code") && !IsEmptyProcedures.isEmptyOrNull(precedingDocument, "dutyRate")
                            && !IsEmptyProcedures.isEmptyOrNull(precedingDocument, "rawApplicationDate")) {
                        if (IsEmptyProcedures.isEmptyOrNull(precedingDocument, "RawCurrency.currency")) {
                            // sortIndex only labels the message; a missing index is logged and
                            // shown as 0.
                            Short sortIndex = (Short) Util.get(precedingDocument, "sortIndex");
                            if (sortIndex == null) {
                                LOG.warn("Index in DTPrecedingDocument is null");
                                sortIndex = 0;
                            }
                            registerError(
                                    " Графа 40 - Предшествующий документ № " + sortIndex.toString() + ". " +
                                            "Отсутствует курс валюты на дату заявления сырья в СТЗ.",
                                    "RawCurrency.currency", "ДТ.40.10");
                        }
                        if (IsEmptyProcedures.isEmptyOrNull(precedingDocument, "DutyCurrency.code")) {
                            Short sortIndex = (Short) Util.get(precedingDocument, "sortIndex");
                            if (sortIndex == null) {
                                LOG.warn("Index in DTPrecedingDocument is null");
                                sortIndex = 0;
                            }
                            registerError(
                                    " Графа 40 - Предшествующий документ № " + sortIndex.toString() + ". " +
                                            "Отсутствует код валюты пошлины.",
                                    "DutyCurrency.code", "ДТ.40.11");
                        }
                    }
                }
            }
        }

        // For DTIm60 or DTEDIm60 declarations with codes 60/78/116 or 60/77/120, box 40 must be
        // empty from a fixed start date onward.
        if ((Util.instanceOf(declaration, "DTIm60") || Util.instanceOf(declaration, "DTEDIm60")) &&
                (("60".equals(mainCustomsMode) && "78".equals(precedingCustomsMode)
                        && "116".equals(wareTransferFeature))
                        ||
                        (("60".equals(mainCustomsMode) && "77".equals(precedingCustomsMode)
                                && "120".equals(wareTransferFeature))))) {
            // declarationDate is used when present, and applyRateDate only when declarationDate is
            // null.
            Date date = Util.get(declaration, "declarationDate") != null ? (Date) Util.get(declaration, "declarationDate") : (Date) Util.get(declaration, "applyRateDate");
            Date startDozoApplying22072017 = (Date) Format.b(Date.class, "22.07.2017");
            // The comparison is inclusive, so a date equal to the start date already triggers
            // ДТ.40.12. A null date skips the check.
            if (date != null && (startDozoApplying22072017.before(date) || startDozoApplying22072017.equals(date)) && Util.getCollectionSize(root, "DTPrecedingDocument") > 0) {
                registerError("Графа 40. Графа должна быть не заполнена.", "DTPrecedingDocument", "ДТ.40.12");
            }
        }

        if (precedingDocuments != null) {
            // beginSection and endSection bracket the per-document pass, and setIndexForSection is
            // called before each entry so that the section carries that entry's sortIndex.
            beginSection("DTPrecedingDocument", " Графа 40 - Предшествующий документ № ");

            for (Instance doc : precedingDocuments) {
                Short sortIndex = (Short) Util.get(doc, "sortIndex");
                if (sortIndex == null) {
                    LOG.warn("Index in DTPrecedingDocument is null");
                    sortIndex = 0;
                }
                setIndexForSection("DTPrecedingDocument", sortIndex);

                validatePrecedingDocument(control, instanceType, doc, declDate);
            }

            endSection("DTPrecedingDocument");
        }
    }

    /**
     * The mode codes here come from the document's ware, not from root, so they can differ from
     * those used in the list-level checks.
     */
    private void validatePrecedingDocument(Map<String, Object> control, Type instanceType, Instance precedingDocument,
            Date declDate) {
        Instance ware = (Instance) Util.get(precedingDocument, "ware");

        String mainCustomsMode = (String) Util.get(ware, "MainCustomsModeCode.code");
        String precedingCustomsMode = (String) Util.get(ware, "PrecedingCustomsModeCode.code");
        String wareTransferFeature = (String) Util.get(ware, "WareTransferFeature.code");

        if ("40".equals(mainCustomsMode) && "78".equals(precedingCustomsMode) && "115".equals(wareTransferFeature)) {
            // A zero weight or quantity is an error only for ware codes 40/78/115. A null value
            // skips its check, which also avoids unboxing a null Double.
            if (Util.get(precedingDocument, "netWeightQuantity") != null) {
                double netWeightQuantity = (Double) Util.get(precedingDocument, "netWeightQuantity");
                if (netWeightQuantity == 0)
                    registerError(
                            "Значение поля \"Вес нетто\" в графе \"Характеристика товара в предшествующем документе\" должно быть больше 0.",
                            "netWeightQuantity", "ДТ.40.20");
            }
            if (Util.get(precedingDocument, "goodsQuantity") != null) {
                double goodsQuantity = (Double) Util.get(precedingDocument, "goodsQuantity");
                if (goodsQuantity == 0)
                    registerError(
                            "Значение поля \"Количество товара\" в графе \"Характеристика товара в предшествующем документе\" должно быть больше 0.",
                            "goodsQuantity", "ДТ.40.21");
            }
        }

        // Mode code 09036 switches the checks: any other code validates
        // precedingDocumentWareNumber and precedingDocumentName, while 09036 validates
        // dtmRegnumber instead.
        String modeCode = (String) Util.get(precedingDocument, "modeCode.code");

        if (!"09036".equals(modeCode) && validateRequiredField(precedingDocument, "", "ДТ.40.4", "precedingDocumentWareNumber")) {
            Integer wareNumber;
            try {
                // A non-numeric value becomes 0 and so falls outside 1–999. For example "12a"
                // gives ДТ.40.4 just as "1000" does.
                wareNumber = Integer.valueOf((String) Util.get(precedingDocument, "precedingDocumentWareNumber"));
            } catch (NumberFormatException e) {
                wareNumber = 0;
            }
            if (wareNumber < 1 || wareNumber > 999)
                registerError("Номер товара должен принимать значение от 1 до 999.", "precedingDocumentWareNumber",
                        "ДТ.40.4");
        }

        // Quantity and the two supplementary-unit fields are checked together under ДТ.40.5, and
        // then the unit itself is checked under ДТ.40.6 using declDate.
        validateLinkedFields(precedingDocument, "", "ДТ.40.5", "goodsQuantity", "SupplMeasureUnitQualifier.code",
                "SupplMeasureUnitQualifier.short");

        validateMeasureUnitFields(control, instanceType, declDate, precedingDocument, "", "ДТ.40.6",
                "SupplMeasureUnitQualifier");

        Date declDateFromPrecedingDocument = null;
        // KDTPrecedingDocument entries take their date from their ware's declaration
        // (DTdeclarationDate), while other entries use declDate. This date selects the modeCode
        // rule at the end of the method.
        if (Util.instanceOf(precedingDocument, "KDTPrecedingDocument"))
            declDateFromPrecedingDocument = (Date) Util.get(precedingDocument, "ware.declaration.DTdeclarationDate");
        else
            declDateFromPrecedingDocument = declDate;

        Date docDate = null;

        if (!"09036".equals(modeCode) && validateRequiredField(precedingDocument, "", "ДТ.40.7", "precedingDocumentName")) {
            // The date sits in the second /-separated part, and only a six-character part is
            // passed to Format.bDate with ddMMyy. For example "10130010/150318/0001234" yields
            // "150318".
            String[] docParts = ((String) Util.get(precedingDocument, "precedingDocumentName")).split("/");
            if (docParts != null && docParts.length > 1 && docParts[1].length() == 6) {
                docDate = Format.bDate(docParts[1], "ddMMyy");
            }

            boolean validatedFormat = false;

            // For ВДТ declarations the ware with wareIndex 1 defines the application number and
            // stores it in control; every later ware must repeat it exactly.
            if (EqualsProcedures.isEquals(precedingDocument, "ware.declaration.DeclarationKind.code", "ВДТ")) {
                if (Util.isEquals(precedingDocument, "ware.wareIndex", "1")) {
                    validatedFormat = validateFieldStructure(control, precedingDocument, "", "ДТ.40.14", "precedingDocumentName",
                            "number5", "/", "number6", "/", "В", "digits6");
                    control.put("vdtApplicationNumber", Util.get(precedingDocument, "precedingDocumentName"));
                } else {
                    // If no number has been stored yet, it is taken from the first preceding
                    // document of the first ware in ware.declaration.wares and cached in control.
                    String vdtApplicationNumber = (String) control.get("vdtApplicationNumber");
                    if (vdtApplicationNumber == null) {
                        Collection<Instance> wares = Util.getCollection(precedingDocument, "ware.declaration.wares");
                        if (wares != null && wares.iterator().hasNext()) {
                            Collection<Instance> precedingDocuments = Util.getCollection(wares.iterator().next(),
                                    "DTPrecedingDocument");
                            if (precedingDocuments != null && precedingDocuments.iterator().hasNext()) {
                                vdtApplicationNumber = (String) Util.get(precedingDocuments.iterator().next(),
                                        "precedingDocumentName");
                                control.put("vdtApplicationNumber", vdtApplicationNumber);
                            }
                        }
                    }

                    // ДТ.40.15 is skipped when no reference number could be found.
                    if (vdtApplicationNumber != null
                            && !Util.isEquals(precedingDocument, "precedingDocumentName", vdtApplicationNumber))
                        registerError("Номер предшествующего документа не совпадает с номером из первого товара.",
                                "precedingDocumentName", "ДТ.40.15", vdtApplicationNumber);
                }
            } else
                validatedFormat = validateFieldStructure(control, precedingDocument, "", "ДТ.40.8",
                        "precedingDocumentName", "pto5OnDocDate", "/", "ddSimple", "mmSimple", "yySimple", "/",
                        "number7");

            // ДТ.40.9 needs a passing structure check and a parsed date. Only the ДТ.40.14 or
            // ДТ.40.8 checks set validatedFormat, so a non-first ВДТ ware never reaches this
            // comparison.
            if (validatedFormat && docDate != null && declDate != null && docDate.after(declDate)) {
                registerError("Предшествующий документ содержит в номере дату (" + Format.c(docDate, "dd.MM.yyyy")
                        + ") больше, чем дата составления декларации(" + Format.c(declDate, "dd.MM.yyyy") + ").", "precedingDocumentName", "ДТ.40.9");
            }
        }

        if ("09036".equals(modeCode) && validateRequiredField(precedingDocument, "", "ДТ.40.7", "dtmRegnumber")) {
            String dtmRegNumber = (String) Util.get(precedingDocument, "dtmRegnumber");
            boolean validated = true;
            // At least three /-separated parts are required, and the second part must parse with
            // ddMMyy; either failure gives a single structure error.
            String[] mas = dtmRegNumber.split("/");
            if (mas.length < 3) {
                validated = false;
            } else {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
                    format.parse(mas[1]);
                } catch (ParseException ex) {
                    validated = false;
                }
            }
            if (!validated) {
                // This structure error uses code ДТ.40.9, the same code as the date-order error
                // above.
                registerError("Поле \"Номер регистрации декларации на ТС\" не удовлетворяет структуре.", "dtmRegnumber", "ДТ.40.9");
            }
        }
        // Before a fixed cutoff date modeCode must be empty (ДТ.40.16). From that date on, entries
        // other than 09036 must carry 09037 in ВДТ declarations (ДТ.40.17) and 09035 otherwise
        // (ДТ.40.18). A null date skips all three checks.
        if (declDateFromPrecedingDocument != null)
        {
            if (declDateFromPrecedingDocument.before(Util.getDate("01.07.2018"))) {
                validateEmptyFields(precedingDocument, "", "ДТ.40.16", "modeCode.code");
            } else {
                if (!"09036".equals(modeCode)) {
                    if (EqualsProcedures.isEquals(precedingDocument, "ware.declaration.DeclarationKind.code", "ВДТ")) {
                        validateRequiredFieldValue(precedingDocument, "", "ДТ.40.17", "modeCode.code", "09037");
                    } else {
                        validateRequiredFieldValue(precedingDocument, "", "ДТ.40.18", "modeCode.code", "09035");
                    }
                }

            }
        }
    }

}
