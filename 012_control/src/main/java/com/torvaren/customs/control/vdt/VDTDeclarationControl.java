package com.torvaren.customs.control.vdt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Бизнес-правила контроля ВДТ Раздел I
 */
@SuppressWarnings("rawtypes")
public class VDTDeclarationControl extends AbstractControl {

    /**
     * Running totals, starting at zero, that validateGrossWeight and validateInvoiceCost add each
     * ware's weight and value to; each method then compares its header field with its total.
     */
    BigDecimal grossWeightSumm = BigDecimal.ZERO;
    BigDecimal invoiceCostSumm = BigDecimal.ZERO;

    /**
     * Runs the declaration checks and returns what errors() holds afterwards, including errors
     * copied in from the subject and ware controls.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> context, Type fc, Instance declaration) {
        validateDeclarationPart(declaration, context, fc);

        return errors();
    }

    protected void validateDeclarationPart(Instance declaration, Map<String, Object> context, Type fc) {

        // The declaration date is read once and passed to the classifier, country, currency,
        // guarantee and goods location checks, so their lookups use that date.
        Date declDate = (Date) Util.get(declaration, "declarationDate");

        //Графа 2А
        validateRegNumber2a(declaration, "Графа 2а", "ВДТ.2а.1");

        //Графа 2Б
        validateRegNumber2b(declaration, "Графа 2", "ВДТ.2.2б", "vdtEndDate", "declarationDate");

        //Графа 3
        validateSubjects(context, fc, declaration);

        //Графа 4.1
        validateRequiredFields(declaration, "Графа 4", "ВДТ.4.1", "mainCustomsMode.code", "precCustomsMode.code");

        //Графа 4. Классификатор: Код таможенной процедуры декларируемого таможенного режима
        validateClassifierCodeField(context, fc, declDate, declaration, "Графа 4", "ВДТ.4.1", "mainCustomsMode");

        //Графа 4. Классификатор: Код таможенной процедуры предшествующего таможенного режима
        validateClassifierCodeField(context, fc, declDate, declaration, "Графа 4", "ВДТ.4.2", "precCustomsMode");

        //Графа 5
        Integer sizeCol = Util.getCollectionSize(declaration, "wares");

        // An empty wares collection gives ВДТ.5.3 and more than 999 wares gives ВДТ.5.4; for
        // example 999 wares passes and 1000 fails.
        if (sizeCol.intValue() == 0)
            registerError("Графа 5. Декларация должна содержать не менее одного товара.", "wareAmount", "ВДТ.5.3");
        else if (sizeCol.intValue() > 999)
            registerError("Графа 5. Количество товаров не должно превышать 999.", "wareAmount", "ВДТ.5.4");

        //Графа 6
        validateRequiredField(declaration, "Графа 6", "ВДТ.6.1", "goodsCategory");

        //Графа 9
        validateCountryFields(context, fc, declDate, declaration, "Графа 9", "ВДТ.9.1", "dispatchCountry");

        //Графа 10
        validateCountryFields(context, fc, declDate, declaration, "Графа 10", "ВДТ.10.1", "destinationCountry");

        //Графа 12
        if (validateRequiredField(declaration, "Графа 12", "ВДТ.12.1", "grossWeight"))
            validateGrossWeight(declaration);

        //Графа 13
        if (validateRequiredField(declaration, "Графа 13", "ВДТ.13.1", "invoiceCost"))
            validateInvoiceCost(declaration);

        //Графа 14
        if (validateRequiredField(declaration, "Графа 14", "ВДТ.14.1", "currencyCode.code")) {
            // The alpha3 code is required only once the numeric code is present, and the currency
            // classifier check runs only when both are filled, so a missing code gives just the
            // one ВДТ.14.1 error.
            if (validateRequiredField(declaration, "Графа 14", "ВДТ.14.1", "currencyCode.alpha3")) {
                validateCurrencyFields(context, fc, declDate, declaration, "Графа 14", "ВДТ.14.2", "currencyCode");
            }
        }

        //Графа 15 Обеспеченеие
        validateGuarantee(context, fc, declaration, declDate);

        //Графа 16
        validateGoodsLocation(context, fc, declaration, declDate);

        //Графа 17
        validateRequiredField(declaration, "Графа 17", "ВДТ.17.1", "fillerSignDate");

        // If any of the filler's surname, name, middle name or position is set, the signing
        // document code (ВДТ.17.2) becomes required; when all four are null no check is made.
        if (Util.get(declaration, "filler.surname") != null || Util.get(declaration, "filler.name") != null ||
                Util.get(declaration, "filler.middleName") != null || Util.get(declaration, "filler.position") != null) {
            validateRequiredField(declaration, "Графа 17. Сведения о физическом лице ", "ВДТ.17.2", "fillerSignDoc.code");
        }

        //Товары
        validateWares(declaration, context, fc);
    }

    /**
     * Регистрационный номер декларанта
     */

    protected void validateRegNumber2a(Instance in, String section, String errorCode) {
        String fieldUeoCountryCode = "declarantUeoCountry.code";
        String fieldNumberLicence = "declarantRegistrationNumber.licenseNumber";

        // Both field names go to validateLinkedFields, which runs only when the declarant's
        // country code is the text "112" and the license number is empty or null.
        String[] mappingFieldNames = {fieldUeoCountryCode, fieldNumberLicence};

        // 112 - код Беларуси
        if ("112".equals(Util.get(in, fieldUeoCountryCode)) &&
                IsEmptyProcedures.isEmptyOrNull(in, fieldNumberLicence))
            validateLinkedFields(in, section, errorCode, mappingFieldNames);
    }

    /**
     * Конечная дата представления ВДТ.
     */

    protected void validateRegNumber2b(Instance in, String section, String errorCode, String fieldName, String fieldNameDeclarationDate) {
        // The end date is compared only after its required-field check passes; if declarationDate
        // is null as well, no month or day check is made.
        if (validateRequiredField(in, section, errorCode, fieldName)) {
            Date registrationDate = (Date) Util.get(in, fieldNameDeclarationDate);
            Date endDate          = (Date) Util.get(in, fieldName);

            if (registrationDate != null && endDate != null) {

                Calendar calRegistrationDate = Calendar.getInstance();
                calRegistrationDate.setTime(registrationDate);

                Calendar caldeclarationEndDate = Calendar.getInstance();
                caldeclarationEndDate.setTime(endDate);

                // Calendar.MONTH is zero-based (January is 0), which validateMonthGraph2 relies on
                // for the December to January case.
                int dayEnd = caldeclarationEndDate.get(Calendar.DAY_OF_MONTH);
                int regMonth = calRegistrationDate.get(Calendar.MONTH);
                int endMonth = caldeclarationEndDate.get(Calendar.MONTH);

                // An error is raised when the end date is not in the month right after the
                // declaration date, or its day is neither 10 nor 15: declared 20 March with end 12
                // April fails on the day, end 10 May fails on the month, and end 15 April passes.
                if ( !validateMonthGraph2(regMonth, endMonth) || (dayEnd != 10 && dayEnd != 15)) {
                    registerError(section
                            + ". Поле \""
                            + Util.getSimpleDescription(in, fieldName)
                            + "\". Конечная дата представления ДТ должна быть либо 10-е, либо 15-е число месяца, следующего за месяцем выпуска товаров.\"",
                            fieldName, errorCode);
                }
            }
        }
    }

    /**
     * True only when endMonth is the month after regMonth; December (11) followed by January (0)
     * needs its own branch because 11 + 1 gives 12, not 0.
     */
    private boolean validateMonthGraph2(int regMonth, int endMonth) {
        if (regMonth == Calendar.DECEMBER && endMonth == 0) {
            return true;
        } else if ((regMonth + 1) == endMonth) {
            return true;
        } else return false;
    }

    /**
     * Graфa3 Декларанты, получатели, лица, осуществляющие транспортировку и хранение
     */
    protected void validateSubjects(Map<String, Object> context, Type fc, Instance in) {

        // A new VDTSubjectControl validates the same declaration, and its error list is added to
        // the collection errors() returns so that subject errors are reported with the rest.
        VDTSubjectControl vdtSubjectControl = new VDTSubjectControl();
        List<ControlError> listErrorSubject = vdtSubjectControl.validate(context, fc, in);
        Collection<ControlError> colErrorSubject = errors();
        colErrorSubject.addAll(listErrorSubject);
    }

    private void validateGrossWeight(Instance in) {
        StringBuilder error = new StringBuilder("Графа 12. Значение графы должно быть равно сумме веса брутто всех товаров (");
        StringBuilder warning = new StringBuilder("");

        // grossWeight is not null here, because the caller runs this method only after its
        // required-field check passes.
        BigDecimal grossWeightWare = Util.getBigDecimal(in, "grossWeight");

        Collection<Instance> wares = Util.getCollection(in, "wares");

        // Wares without a weight add nothing to the sum but switch on the notice at the end of the
        // message, so the reported sum then covers only the wares that have a weight.
        for (Iterator<Instance> iter = wares.iterator(); iter.hasNext(); ) {
            Instance ware = iter.next();

            if (!IsEmptyProcedures.isEmptyOrNull(ware, "grossWeightQuantity")) {
                grossWeightSumm = grossWeightSumm.add(Util.getBigDecimal(ware, "grossWeightQuantity"));
            } else {
                warning = new StringBuilder("Обратите внимание: не во всех товарах заполнен вес.");
            }
        }

        // compareTo ignores scale, so a header of 10.0 matches a sum of 10.00 where equals would
        // not; the sum is also passed as a Double with the message.
        if (grossWeightWare.compareTo(grossWeightSumm) != 0) {
            registerError(error.append(grossWeightSumm).append("). ").append(warning).toString(), "grossWeight", "ВДТ.12.2",
                    Double.valueOf(grossWeightSumm.doubleValue()));
        }
    }


    /**
     * Follows the same scheme as validateGrossWeight for box 13: each ware's valueAmount is added
     * to invoiceCostSumm, a ware without one adds a notice to the message, and a mismatch found by
     * compareTo gives ВДТ.13.2.
     */
    private void validateInvoiceCost(Instance in) {
        StringBuilder error = new StringBuilder("Графа 13. Значение графы должно быть равно сумме стоимостей всех товаров (");
        StringBuilder warning = new StringBuilder("");

        BigDecimal invoiceCostWare = Util.getBigDecimal(in, "invoiceCost");

        Collection<Instance> wares = Util.getCollection(in, "wares");

        for (Iterator<Instance> iter = wares.iterator(); iter.hasNext(); ) {
            Instance ware = iter.next();

            if (!IsEmptyProcedures.isEmptyOrNull(ware, "valueAmount")) {
                invoiceCostSumm = invoiceCostSumm.add(Util.getBigDecimal(ware, "valueAmount"));
            } else {
                warning = new StringBuilder("Обратите внимание: не во всех товарах заполнена стоимость.");
            }
        }

        if (invoiceCostWare.compareTo(invoiceCostSumm) != 0) {
            registerError(error.append(invoiceCostSumm).append("). ").append(warning).toString(), "invoiceCost", "ВДТ.13.2",
                    Double.valueOf(invoiceCostSumm.doubleValue()));
        }

    }

    /**
     * Guarantees are checked only when some exist. If the declarant's license number is filled,
     * their presence gives error ВДТ.15.1 on VDTGuarantee. Otherwise each guarantee must have all
     * seven listed fields (ВДТ.15.2), and guarantees are numbered from 1 in iteration order for
     * the messages.
     */
    private void validateGuarantee(Map<String, Object> context, Type fc, Instance in, Date declDate) {
        if (!Util.isCollectionEmpty(in, "guaranties")) {
            if (IsEmptyProcedures.isEmptyOrNull(in, "declarantRegistrationNumber.licenseNumber")) {
                Collection<Instance> guaranties = Util.getCollection(in, "guaranties");
                int i = 1;

                for (Iterator<Instance> iter = guaranties.iterator(); iter.hasNext(); ) {
                    Instance guaranty = iter.next();
                    validateRequiredFields(guaranty, "Графа 15. Документ №" + i, "ВДТ.15.2",
                            "paymentWay.code", "amount", "currency.alpha3", "docNumber", "docDate",
                            "docStartDate", "docEndDate");

                    String paymenWay = "Код способа";
                    String wayCodeDescr = Util.getSimpleDescription(guaranty, "paymentWay.code");
                    // The payment way classifier check runs only when the field's simple
                    // description equals the literal text above; the currency check below follows
                    // the same pattern with its own text.
                    if (paymenWay.equals(wayCodeDescr)) {
                        validateClassifierCodeField(context, fc, declDate, guaranty, "Графа 15. Документ №" + i, "ВДТ.15.3",
                                "paymentWay");
                    }

                    String currencyCodeDescr = Util.getSimpleDescription(guaranty, "currency.alpha3");
                    if ("Код валюты".equals(currencyCodeDescr)) {
                        validateCurrencyFields(context, fc, declDate, guaranty, "Графа 15. Документ №" + i, "ВДТ.15.4",
                                "currency");
                    }
                    i++;
                }
            } else {
                registerError("Графа 15. Графа должна быть не заполнена, поскольку заполнено поле "
                        + Util.getSimpleDescription(in, "declarantRegistrationNumber.licenseNumber") + ".",
                        "VDTGuarantee", "ВДТ.15.1");
            }
        }
    }

    private void validateGoodsLocation(Map<String, Object> context, Type fc, Instance in, Date declDate) {
        String locationCode = "goodsLocation.code";
        String customsCode  = "customsOffice.code";

        String[] fields = {locationCode, customsCode, "location.licenseNumber", "locationName", "locationRegistrationNumber",
            "locationCountry.code", "locationCountry.short", "locationCountry.alpha2", "locationRegion", "locationCity", "locationStreet", "locationHouse", "locationRoom"};
        // The flag is true when at least one of the thirteen location fields is filled, and only
        // then are the goods location code and customs office code required and looked up in their
        // classifiers; with nothing filled, box 16 gives no errors.
        boolean isAllValuesEmpty = IsEmptyProcedures.isAtLeastOneFieldIsNotEmpty(in, fields);

        if (isAllValuesEmpty) {
            if (validateRequiredField(in, "Графа 16", "ВДТ.16.2", locationCode))
                validateClassifierCodeField(context, fc, declDate, in, "Графа 16", "ВДТ.16.2", "goodsLocation");

            if (validateRequiredField(in, "Графа 16", "ВДТ.16.3", customsCode))
                validateClassifierCodeField(context, fc, declDate, in, "Графа 16", "ВДТ.16.3", "customsOffice");
        }
    }

    private void validateWarePart(Instance in, Map<String, Object> context, Type fc) {

        VDTWareControl vdtTWareControl = new VDTWareControl();
        // Unlike the subject control, the ware control gets nameResolver() as its first argument;
        // its errors are added while the wares section is open, after the ware's index has been
        // set.
        List<ControlError> listErrorWare = vdtTWareControl.validate(nameResolver(), context, fc, in);
        Collection<ControlError> colErrorWare = errors();
        colErrorWare.addAll(listErrorWare);

    }

    private void validateWares(Instance declaration, Map<String, Object> context, Type fc) {
        Collection<Instance> wares = Util.getCollection(declaration, "wares");

        // A null wares collection skips the section entirely; beginSection and endSection stay
        // paired around the loop.
        if (wares != null) {
            beginSection("wares", "Товар № ");

            for (Instance ware : wares) {
                // wareIndex goes through Format.c and then Integer.valueOf, so text that is not a
                // decimal integer throws NumberFormatException and no later ware is checked.
                Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                setIndexForSection("wares", wareIndex);

                validateWarePart(ware, context, fc);
            }

            endSection("wares");
        }
    }
}
