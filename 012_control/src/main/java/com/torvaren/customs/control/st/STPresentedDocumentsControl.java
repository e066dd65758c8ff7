/*
 * Checks the list of presented documents in a declaration (box 22) and returns the errors and
 * warnings it collects. validate walks every DTPresentedDocument entry once and records in boolean
 * flags which document codes occur. It hands each entry to validateDocumentPart, which checks that
 * entry's date, number and code and looks for duplicates. The duplicate check uses one indexList
 * shared across the loop, so entries are compared in collection order. After the loop, the flags
 * drive the cross-document rules, which depend on the customs procedure and on the dispatch,
 * destination and country codes.
 */
package com.torvaren.customs.control.st;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.DatesProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Reports problems through the inherited registerError and registerWarning calls and returns them
 * via errors().
 */
public class STPresentedDocumentsControl extends AbstractControl{

    private static final Logger LOG = Logger.getLogger(STPresentedDocumentsControl.class);

    @SuppressWarnings("unchecked")
    @Override
    public List<ControlError> validate(Map<String, Object> options, Type params, Instance declaration) {
        // The nested "declaration" instance supplies the declaration date and the customs
        // procedure, while the outer declaration holds the document set and the country fields.
        Instance form = (Instance) Util.get(declaration, "declaration");

        // The loop sets each flag to true when at least one document matches, and nothing resets
        // it; all flags stay false when the collection is null or no entry has a code.
        boolean doc04142Exists = false;
        boolean doc06011Exists = false;
        boolean doc08900Exists = false;
        boolean exists03031 = false;
        boolean exists03012 = false;
        boolean exists03011 = false;
        boolean exists02 = false;
        boolean exists04 = false;
        boolean exists03 = false;

        // The warning needs both that the type defines DTPresentedDocument and that the set is
        // empty; the rules after the loop still report any required codes that are missing.
        if (Util.isAvailable(declaration.getType(), "DTPresentedDocument")
                && IsEmptyProcedures.isEmptySet(declaration, "DTPresentedDocument")) {
            //Графа 22.1. В графе 22 не внесен ни один документ при наличии
            // делового контейнера DTPresentedDocument.
            registerWarning(
                    "Графа 22. В представленные документы не внесен ни один документ.",
                    "DTPresentedDocument.jump", "СД.22.1");
        }
        // A null collection skips the loop and leaves every flag false, so rules 22.2 and 22.4
        // then both register errors.
        Collection<Instance> collection = Util.getCollection(declaration, "DTPresentedDocument");
        if (collection != null) {
            Date formDate = (Date) Util.get(form, "declarationDate");
            // Holds one key for each distinct code/number/date combination already seen;
            // validateDocumentPart reads and extends it.
            List<UKey> indexList = new ArrayList<UKey>(collection.size());
            Short sortIndex;
            String code;
            beginSection("DTPresentedDocument", " Графа 22. Документ № ");
            for (Instance doc : collection) {
                // A missing sortIndex is logged and replaced by 0, so the section index is still
                // set before this document's checks register anything.
                sortIndex = Util.get(doc, "sortIndex");
                if (sortIndex == null) {
                    LOG.error("Index is null in DTPresentedDocument");
                    sortIndex = (short) 0;
                }
                setIndexForSection("DTPresentedDocument", sortIndex);

                // Entries without a code set no flag but still go through validateDocumentPart,
                // which reports the missing code.
                code = Util.get(doc, "PrDocumentModeCode.code");
                if (code != null) {
                    // The exact matches are exclusive for each document, while the prefix checks
                    // below run independently; for example "03012" sets both exists03012 and
                    // exists03, whereas "03031" sets exists03031 but not exists03.
                    if ("04142".equals(code)) {
                        doc04142Exists = true;
                    } else if ("06011".equals(code)) {
                        doc06011Exists = true;
                    } else if ("08900".equals(code)) {
                        doc08900Exists = true;
                    } else if ("03031".equals(code)) {
                        exists03031 = true;
                    } else if ("03012".equals(code)) {
                        exists03012 = true;
                    } else if ("03011".equals(code)) {
                        exists03011 = true;
                    }
                    // 02024 and 02025 start with "02" yet never count toward rule 22.4.
                    if (code.startsWith("02") && !"02024".equals(code) && !"02025".equals(code)) { 
                        exists02 = true;
                    }
                    if (code.startsWith("04")) {

                        exists04 = true;
                    }
                    if (code.startsWith("03") && !"03031".equals(code)) {

                        exists03 = true;
                    }
                }

                validateDocumentPart(options, params, doc, declaration, formDate, indexList);

            }
            endSection("DTPresentedDocument");
        }
        if (!exists03031) {
            //Графа 22.2. Если не указан документ с кодом 03031
            registerError("Графа 22. Должен быть указан документ с кодом 03031.", "DTPresentedDocument.jump",
                    "СД.22.2");
        }
        // Rule 22.3 only asks that some 03011 exist in the set; the date order between the two
        // codes is checked per document in validateDocumentPart.
        if (exists03012 && !exists03011) {
            //Графа 22.3. Если в графе указан документ с кодом 03012, то должен быть указан предшествующий документ с кодом 03011
            registerError("Графа 22. Для кода документа 03012 " +
                    "должен быть указан предшествующий документ с кодом 03011.", "DTPresentedDocument.jump", "СД.22.3");
        }
        if (!exists02 && !exists04) {
            //Графа 22.4. Если не указан документ из раздела 2 «Транспортные (перевозочные) документы»(кроме 02024, 02025) или раздела 4 (коммерческие документы)
            registerError("Графа 22. Должен быть указан документ из раздела 2 " +
                    "«Транспортные (перевозочные) документы» (кроме 02024, 02025) или раздела  4 (коммерческие документы).",
            "DTPresentedDocument.jump", "СД.22.4");
        }
        // Applies only when customsProcedure equals "ИМ", which the message calls an import
        // declaration.
        if ("ИМ".equals(Util.get(form, "customsProcedure"))) {
            if (!exists03) {
                //2.9.22.5. Для импортной СД
                registerError("Графа 22. Для импортной СД должен быть указан документ из раздела 3 (кроме документа 03031)."
                        , "DTPresentedDocument.jump", "СД.22.5");
            }
        }
        // The two warnings are independent, so a KZ-to-BY declaration with neither 04142 nor 08900
        // gets both.
        if (EqualsProcedures.isEquals(declaration, "DispatchCountry.alpha2", "KZ")
                && EqualsProcedures.isEquals(declaration, "DestinationCountry.alpha2", "BY")){
            //Графа 22.6. Страна отправления = KZ и страна назначения = BY и не указан документ с кодом 04142
            if (!doc04142Exists) {
                registerWarning("Графа 22. Если товар ранее ввезен в Республику Казахстан с " +
                        "территории государства, являющегося членом Евразийского экономического союза, " +
                        "должен быть указан документ с кодом 04142.", "DTPresentedDocument.jump", "СД.22.6");
            }
            //Графа 22.7. Страна отправления = KZ и страна назначения = BY и не указан документ с кодом 08900
            if (!doc08900Exists) {
                registerWarning("Графа 22. Если товар ранее ввезен в Республику Казахстан с " +
                        "территории государства, не являющегося государством - членом Евразийского экономического союза" +
                        ", должен быть указан документ с кодом 08900.","DTPresentedDocument.jump", "СД.22.7");
            }
        }
        // Reads country.alpha2 rather than DispatchCountry.alpha2, so this warning can fire even
        // when 22.6 and 22.7 are not checked.
        if (EqualsProcedures.isEquals(declaration, "country.alpha2", "KZ")
                && EqualsProcedures.isEquals(declaration, "DestinationCountry.alpha2", "BY") && !doc06011Exists) {
            //Графа 22.8. Страна = KZ и страна назначения = BY и не указан документ с кодом 06011
            registerWarning("Графа 22. Должен быть указан документ с кодом 06011.", "DTPresentedDocument.jump",
                    "СД.22.8");
        }
        // Returns everything registered by both methods during this call.
        return errors();
    }

    /**
     * Runs all per-document checks for one entry; formDate may be null, and indexList is modified
     * so that later entries are compared against this one.
     */
    private void validateDocumentPart(Map<String, Object> options, Type params, Instance doc, Instance declaration,
                              Date formDate, List<UKey> indexList) {

        // The document date is required unless the document name is exactly that phrase.
        if (!EqualsProcedures.isEquals(doc, "prDocumentName", "РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ")) {
            validateRequiredField(doc, "", "СД.22-ДД.1", "prDocumentDate");
        }
        Date date = Util.get(doc, "prDocumentDate");
        if (date!= null) {
            if (formDate != null) {
                // Date.before is strict, so a document dated on the declaration date passes, and
                // one dated a day later fails.
                if (formDate.before(date)) {
                    //Дата выдачи документа не должна быть позже даты заполнения декларации
                    registerError("Дата выдачи документа (" + Format.c(date, "dd.MM.yyyy")
                            + ") должна быть меньше даты заполнения декларации ("
                            + Format.c(formDate, "dd.MM.yyyy") + ").", "prDocumentDate", "СД.22-ДД.2");
                }
                // DatesProcedures gives the year count with the declaration date passed first;
                // only counts above 5 fail, so exactly 5 passes.
                long dif = DatesProcedures.getYearsCountBetweenTwoDates(formDate, date);
                if (dif > 5) {
                    //Разница между датой выдачи документа и датой заполнения декларации не может быть больше 5 лет
                    registerError("Разность между датой выдачи документа и датой заполнения декларации более 5 лет."
                            , "prDocumentDate", "СД.22-ДД.3");
                }
            }
            
            // For each 03012 entry the whole set is scanned again, so one error is registered for
            // every 03011 entry dated later; 03011 entries without a date are ignored.
            if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03012")) {
                //Дата документа с кодом 03012 не должна быть раньше
                //даты документа с кодом 03011
                Collection<Instance> collection = Util.getCollection(declaration, "DTPresentedDocument");
                for (Instance ins : collection) {
                    if (EqualsProcedures.isEquals(ins, "PrDocumentModeCode.code", "03011")
                            && !IsEmptyProcedures.isEmptyOrNull(ins, "prDocumentDate")) {
                        Date date03011 = Util.get(ins, "prDocumentDate");
                        Date date03012 = Util.get(doc, "prDocumentDate");
                        if (date03012.before(date03011)) {
                            registerError("Дата документа с кодом 03012 (" + Format.c(date03012, "dd.MM.yyyy")
                                            + ") должна быть больше даты документа с кодом 03011 ("
                                            + Format.c(date03011, "dd.MM.yyyy") +
                                            ").",
                                    "prDocumentDate", "СД.22-ДД.4");
                        }
                    }
                }
            }
        }
        String documentNumber = Util.get(doc, "prDocumentNumber");
        if (documentNumber != null) {
            // A null number skips these checks; an empty or all-space string fails, since "  "
            // trims to "", and so does the exact phrase.
            if ("".equals(documentNumber.trim())
                    || "РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ".equals(documentNumber)) {
                registerError(
                        "Поле номер документа должно содержать информацию, отличную от символа пробел и фразы \"РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ\".",
                        "prDocumentNumber", "СД.22-НД.1");
            }
            // Only the numbers of 03031 entries are matched against the structure, passed as parts
            // in order: three parts named after the document date, "/", six digits, "/", five
            // digits.
            if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03031")) {
                //Для кода 03031 номер имеет структуру ГГММДД/6 цифр/5 цифр.
                validateFieldStructure(options, doc, "", "СД.22-НД.2", "prDocumentNumber",
                        "yyFromPrDocumentDate", "mmFromPrDocumentDate", "ddFromPrDocumentDate", "/", "number6", "/", "number5");
            }
        }
        validateRequiredField(doc, "", "СД.22-КД.1", "PrDocumentModeCode.code");

        // The classifier check receives the declaration date, which may be null here.
        validateClassifierCodeField(options, params, formDate, doc, "", "СД.22-КД.2", "PrDocumentModeCode");
        String code = Util.get(doc, "PrDocumentModeCode.code");
        if (!StringUtil.isNullOrEmpty(code)) {
            // The key may hold a null number or date; of two 03031 entries with the same number
            // and date, the first is stored and the second triggers the warning. Entries with an
            // empty code never enter the list.
            UKey key = new UKey(new Object[]{code, documentNumber, date});
            if (indexList.contains(key)) {
                //Предупреждать о возможном дублировании документов.
                registerWarning("Позиция содержит повторяющийся документ с кодом " + code
                        + (StringUtil.isNullOrEmpty(documentNumber) ? "" : ", номером " + documentNumber)
                        + (date == null ? "" : " и датой " + Format.c(date, "dd.MM.yyyy"))
                        + ".", "PrDocumentModeCode.code", "СД.22-КД.3");
            } else {
                indexList.add(key);
            }
        }
    }
}
