/*
 * Checks the payment calculation-details block of a declaration instance and returns the
 * accumulated control errors and warnings. validate first settles one rate date for classifier
 * lookups. It then walks every payment in calculationDetalis, checking required fields, classifier
 * codes, currency agreement and that document sums add up to the change amount. For each payment,
 * validateGBDocument walks that payment's KDTPaymentDocument entries and checks payer identity and
 * currency. All findings go through the inherited register methods and are returned together by
 * errors() at the end.
 */
package com.torvaren.customs.control.kdt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.DateUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Only validate is public; validateGBDocument runs once per payment, inside the payment section
 * that validate has opened.
 */
public class KDTCalculationDetailsControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(KDTCalculationDetailsControl.class);


    @Override
    public List<ControlError> validate(Map<String, Object> properties, Type type, Instance decl) {
        // The rate date falls back from applyRateDate to DTdeclarationDate and then to
        // declarationDate. It can still be null if all three are unset. It drives only the three
        // payment-level classifier checks below.
        Date declarationDate = (Date) Util.get(decl, "declarationDate");
        Date applyRateDate = (Date) Util.get(decl, "applyRateDate");
        if (applyRateDate == null) {
            applyRateDate = (Date) Util.get(decl, "DTdeclarationDate");
        }
        if (applyRateDate == null) {
            applyRateDate = declarationDate;
        }

        Short kdtNumber = (Short) Util.get(decl, "kdtNumber");
                // A single warning for the whole declaration, not one per payment. No currency is
                // actually compared with an earlier form here, and a null kdtNumber or a kdtNumber
                // of 1 skips it.
                if ((kdtNumber != null) && (kdtNumber > 1)) {
            registerWarning("Обратите внимание. Значение поля Код валюты платежа в графе В должно быть равным значению этого же поля в предыдущей КДТ.",
                    "", "КДТ.В.0");
        }

        Collection<Instance> payments = (Collection<Instance>) Util.get(decl, "calculationDetalis");
        if (payments != null) {
            //Графа B проверяется в разрезе каждого платежа
            beginSection("calculationDetalis", " Графа B - Подробности подсчета - Платеж № ");
            for (Instance payment : payments) {
                //Обязательность заполнения реквизитов групп полей «B.Вид платежа», «B.Код валюты платежа» и «B.Сумма платежа»

                Short index = (Short)Util.get(payment, "sortIndex");
                // A missing sortIndex becomes 0 so the section still gets an index; several
                // unindexed payments will then all carry index 0.
                if(index == null) { //Если индекс не задан, используется 0
                    LOG.warn("Index in calculationDetalis is null");
                    index = 0;
                }

                setIndexForSection("calculationDetalis", index);
                // Beyond the three groups named above, changedSum and beforeSum are also required
                // here.
                validateRequiredFields(payment, "", "КДТ.В.1", "payment.code", "currency.code", "sum", "changedSum", "beforeSum");

                //Проверка классификаторов
                validateClassifierCodeField(properties, type, applyRateDate, payment, "", "КДТ.В.2", "payment");

                // Each classifier check uses the same fallback rate date, not any date held on the
                // payment itself.
                validateClassifierCodeField(properties, type, applyRateDate, payment, "", "КДТ.В.2", "currency");

                validateClassifierCodeField(properties, type, applyRateDate, payment, "", "КДТ.В.2", "beforeCurrency");

                //Проверка значения поля «Курс валюты»
                if (new Double(1).equals(Util.get(payment, "currencyRate.currency"))) {
                    registerWarning("Обратите внимание. Поле Курс валюты содержит значение 1", "currencyRate.currency", "КДТ.В.3");
                }

                //Контроль наличия одного или более платежных документов в ситуациях, когда «Сумма изменения» не нулевая.
                if (!MathUtil.isNullOrZero((Double) Util.get(payment, "changedSum")) && IsEmptyProcedures.isEmptySet(payment, "KDTPaymentDocument")) {
                    registerError("Для платежа с кодом " + Util.get(payment, "payment.code") + " должен быть хотя бы один платежный документ." , "changedSum", "КДТ.В.4");
                }

                //«Код валюты платежа» и «Код предыдущей валюты» должны быть одинаковыми
                if (!IsEmptyProcedures.isEmptyOrNull(payment, "beforeCurrency.code") && !IsEmptyProcedures.isEmptyOrNull(payment, "currency.code")) {
                    String currencyCode = (String) Util.get(payment, "currency.code");
                    String beforeCurrencyCode = (String) Util.get(payment, "beforeCurrency.code");
                    if (!currencyCode.equals(beforeCurrencyCode)) {
                        registerError("Значение поля \"Код предыдущей валюты\" (" + beforeCurrencyCode + ") " +
                                "должно совпадать со значением поля \"Код валюты платежа\" (" + currencyCode + ").",
                                "beforeCurrency.code", "КДТ.В.5");
                    }
                }

                //Если таможенная процедура равна ИМ, то
                //поля «Код валюты платежа» и «Код предыдущей валюты» должны содержать код валюты по умолчанию на дату,
                //полученную из «Идентификатора документа, вносящего изменения в ДТ при ее корректировке»
                if ("ИМ".equals(Util.get(decl, "customsProcedure")) && !IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionRegNum")) {
                    String id = (String) Util.get(decl, "CorrectionRegNum");
                    // The date comes from the correction registration number. If none can be
                    // derived, both default-currency checks for this payment are skipped silently.
                    Date regDate = DateUtil.getDateFromRegNumber(id);
                    if (regDate != null) {
                        String defaultCurrencyCode = CurrencyUtil.getDefaultCurrencyCode(regDate);
                        if (!IsEmptyProcedures.isEmptyOrNull(payment, "currency.code")) {
                            String currencyCode = (String) Util.get(payment, "currency.code");
                            if (!defaultCurrencyCode.equals(currencyCode)) {
                                registerError("Поле \"Код валюты платежа\" должно содержать значение \"" + defaultCurrencyCode + "\"." ,
                                        "currency.code", "КДТ.В.6");
                            }
                        }
                        if (!IsEmptyProcedures.isEmptyOrNull(payment, "beforeCurrency.code")) {
                            String currencyCode = (String) Util.get(payment, "beforeCurrency.code");
                            if (!defaultCurrencyCode.equals(currencyCode)) {
                                registerError("Поле \"Код предыдущей валюты\" должно содержать значение \"" + defaultCurrencyCode + "\"." ,
                                        "beforeCurrency.code", "КДТ.В.7");
                            }
                        }
                    }
                }

                //Проверки единой ветки для «B.Платежный документ».
                validateGBDocument(properties, type, decl, payment);

                //Сумма сумм всех платежных документов в разрезе платежа
                //должна быть равна «Сумме изменения»

                if (!IsEmptyProcedures.isEmptyOrNull(payment, "changedSum") && !IsEmptyProcedures.isEmptyOrNull(payment, "currency.code")) {
                    String paymentCurrency = (String)Util.get(payment, "currency.code");
                    BigDecimal paymentSum = Util.getBigDecimal(payment, "changedSum");
                    BigDecimal sum = BigDecimal.ZERO;
                    Collection<Instance> docs = Util.getCollection(payment, "KDTPaymentDocument");
                    for(Instance doc : docs) {
                        Double docSum = (Double)Util.get(doc, "sum");
                        String docCurrency = (String)Util.get(doc, "currency.code");
                        // Documents lacking a sum or a currency add nothing. Each remaining sum is
                        // converted into the payment currency before it is added. For example, two
                        // documents of 60 and 40 in the payment currency give 100 and match a
                        // changedSum of 100, while 60 alone gives a mismatch of 60 against 100.
                        if(docSum != null && docCurrency != null) {
                            sum = sum.add(BigDecimal.valueOf(CurrencyUtil.convertDefaultCurrency(docSum, docCurrency, paymentCurrency).doubleValue()));
                        }
                    }
                    // compareTo ignores scale, so 100.0 and 100.00 count as equal; any other
                    // difference, however small, is reported.
                    if(sum.compareTo(paymentSum) != 0) {
                        registerError("Для платежа с кодом " + Util.get(payment, "payment.code") + " сумма платежей по всем платежным документам (" +
                                Format.cc(sum.doubleValue()) + ") отличается от Суммы изменения (" + Format.cc(paymentSum.doubleValue()) + ").", "changedSum", "КДТ.В.7");
                    }
                }
            }
            // Closes the payment section opened before the loop, after every payment and its
            // nested document section is done.
            endSection("calculationDetalis");
        }
        return errors();
    }

    /**
     * Checks each payment document of one payment inside its own nested section. It uses the
     * document's own docDate, not the declaration-level rate date, for classifier lookups and the
     * default-currency check.
     */
    private void validateGBDocument(Map<String, Object> properties, Type type, Instance decl, Instance payment) {
        Collection<Instance> docs = Util.getCollection(payment, "KDTPaymentDocument");
        beginSection("KDTPaymentDocument", " Документ № ");
        for (Instance doc : docs) {
            Short index = (Short)Util.get(doc, "sortIndex");
            if(index == null) { //Если индекс не задан, используется 0
                LOG.warn("Index in KDTPaymentDocument is null");
                index = 0;
            }
            // As with payments, a null sortIndex falls back to 0.
            setIndexForSection("KDTPaymentDocument", index);

            //Единая ветка для «B.Платежный документ»
            validateRequiredFields(doc, "", "КДТ.В-ПД.1", "numberDoc", "docDate", "mode.code", "sum", "currency.code");

            //Обработка потомков сложного реквизита «Код вида документа платежа»
            Date docDate = (Date) Util.get(doc, "docDate");
            // docDate may be null here if the required-field check above has just flagged it.
            validateClassifierCodeField(properties, type, docDate, doc, "", "КДТ.В-ПД.2", "mode");

            validateClassifierCodeField(properties, type, docDate, doc, "", "КДТ.В-ПД.2", "currency");


            //Должен быть заполнен ровно один из реквизитов «Уникальный номер плательщика»/«Идентификационный номер физического лица»
            if ((IsEmptyProcedures.isEmptyOrNull(doc, "unp.code") && IsEmptyProcedures.isEmptyOrNull(doc, "idNumberFL"))
                    || (!IsEmptyProcedures.isEmptyOrNull(doc, "unp.code") && !IsEmptyProcedures.isEmptyOrNull(doc, "idNumberFL"))) {
                registerError("Должно быть заполнено либо поле \"УНП\", либо поле \"Идентификационный номер физического лица\".",
                        "unp.code", "ДТ.В-ПД.3");
            }

            //проверка на то, что значение в поле "УНП" соответствует формату строки
            if (!IsEmptyProcedures.isEmptyOrNull(doc, "unp.code")) {
                String uuidStr = (String) Util.get(doc, "unp.code");
                // The format check runs only on a filled value, so an empty one is reported only
                // by the exactly-one rule above.
                if (!Util.checkUUID(uuidStr)) {
                    registerError("Значение поля \"УНП\" должно соответствовать структуре УНП" ,
                            "unp.code", "ДТ.В-ПД.4");
                }
            }

            //В поле «Идентификационный номер физического лица» следует привести значение длиной 14 символов
            if (!IsEmptyProcedures.isEmptyOrNull(doc, "idNumberFL")) {
                // Only the length is checked, and it must be exactly 14; the characters themselves
                // are not examined.
                if(((String)Util.get(doc, "idNumberFL")).length() != 14) {
                    registerError("Поле \"Идентификационный номер физического лица\" должно содержать строку длиной 14 символов",
                            "idNumberFL", "ДТ.В-ПД.5");
                }
            }

            //Для процедуры ИМ код валюты платежного документа должен совпадать с кодом валюты по умолчанию на дату документа
            if ("ИМ".equals(Util.get(decl, "customsProcedure")) && !IsEmptyProcedures.isEmptyOrNull(doc, "docDate") && !IsEmptyProcedures.isEmptyOrNull(doc, "currency.code")) {
                String currencyCode = (String)Util.get(doc, "currency.code");
                String defaultCurrencyCode = CurrencyUtil.getDefaultCurrencyCode(docDate);
                if(!defaultCurrencyCode.equals(currencyCode)) {
                    registerError("Поле \"Цифровой код валюты суммы уплаты или возврата денежных средств\" должно содержать значение \"" +
                            defaultCurrencyCode + "\" для платежного документа от " + Format.c(docDate) + ".",
                            "currency.code", "ДТ.В-ПД.6");
                }
            }

        }
        // Closes the document section once per payment, so the next payment's documents are
        // numbered within a freshly opened section.
        endSection("KDTPaymentDocument");
    }
}
